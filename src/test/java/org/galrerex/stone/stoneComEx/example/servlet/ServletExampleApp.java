/*
 * Boots the servlet sample app with the library setup from @EnableApp and extra settings from
 * servlet-example.properties on the classpath.
 */
package org.galrerex.stone.stoneComEx.example.servlet;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.PropertySource;
import org.galrerex.stone.stoneComEx.common.EnableApp;

/**
 * Spring MVC 示例: mvn test-compile exec:java -Dexec.classpathScope=test
 * -Dexec.mainClass=org.galrerex.stone.stoneComEx.example.servlet.ServletExampleApp -Dexec.args=--server.port=8080
 */
@SpringBootApplication
@EnableApp
@PropertySource("classpath:servlet-example.properties")
public class ServletExampleApp {

    public static void main(String[] args) {
        // Standard Spring Boot start; the servlet stack is used by default.
        SpringApplication.run(ServletExampleApp.class, args);
    }
}
