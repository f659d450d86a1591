/*
 * Boots the sample app on the reactive WebFlux stack with the library's reactive setup from
 * @EnableAppFlux.
 */
package org.galrerex.stone.stoneComEx.example.flux;

import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.galrerex.stone.stoneComEx.common.EnableAppFlux;

/**
 * WebFlux 示例: mvn test-compile exec:java -Dexec.classpathScope=test
 * -Dexec.mainClass=org.galrerex.stone.stoneComEx.example.flux.FluxExampleApp -Dexec.args=--server.port=8081
 */
@SpringBootApplication
@EnableAppFlux
public class FluxExampleApp {

    public static void main(String[] args) {
        // web(REACTIVE) forces the reactive stack even when servlet classes are also on the test
        // classpath.
        new SpringApplicationBuilder(FluxExampleApp.class).web(WebApplicationType.REACTIVE).run(args);
    }
}
