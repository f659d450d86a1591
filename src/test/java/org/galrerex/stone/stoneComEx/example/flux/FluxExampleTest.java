/*
 * Starts FluxExampleApp on a random port with the reactive web type and checks over real HTTP the
 * JSON the library produces. The bean test shows a null string and list filled as "" and [], a
 * null Integer left as null, and HTML in strings escaped. The exception test shows a bare business
 * code answered with its message text and a failed Assert answered with code -1. The 404 test
 * captures console output to check that the Authorization header is masked in the log.
 */
package org.galrerex.stone.stoneComEx.example.flux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

@SpringBootTest(classes = FluxExampleApp.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.main.web-application-type=reactive")
@ExtendWith(OutputCaptureExtension.class)
class FluxExampleTest {

    @Autowired
    private TestRestTemplate restTemplate;

    private JsonNode get(String url) throws Exception {
        // The body is read as text and parsed as a tree, so the asserts need no response class.
        return new ObjectMapper().readTree(restTemplate.getForObject(url, String.class));
    }

    @Test
    void jsonFillsNullsAndEscapesHtml() throws Exception {
        JsonNode data = get("/bean").get("data");
        assertEquals("", data.get("name").asText());
        // Unlike the servlet app, the reactive JSON keeps the null Integer as null rather than 0.
        assertTrue(data.get("count").isNull());
        assertTrue(data.get("tags").isArray() && data.get("tags").size() == 0);
        assertEquals("&lt;b&gt;标题&lt;/b&gt;", data.get("title").asText());
    }

    @Test
    void controllerExceptionsAnswerJson() throws Exception {
        JsonNode business = get("/business");
        assertEquals("20001", business.get("code").asText());
        assertEquals("示例业务异常", business.get("message").asText());
        JsonNode illegal = get("/hello");
        assertEquals("-1", illegal.get("code").asText());
        assertEquals("name 不能为空", illegal.get("message").asText());
    }

    @Test
    void unknownPathAnswersJson404(CapturedOutput output) throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.AUTHORIZATION, "Bearer flux-token");
        // exchange is used so the Authorization header can be sent with the request for an unknown
        // path.
        ResponseEntity<String> response = restTemplate.exchange("/nope", HttpMethod.GET, new HttpEntity<>(headers), String.class);
        assertEquals(HttpStatus.NOT_FOUND, response.getStatusCode());
        JsonNode body = new ObjectMapper().readTree(response.getBody());
        // The 404 body carries the status both as status and as code.
        assertEquals(404, body.get("status").asInt());
        assertEquals(404, body.get("code").asInt());
        // The token must appear in the log only as ****** and never in raw form.
        assertTrue(output.getOut().contains("authorization=******"));
        assertFalse(output.getOut().contains("flux-token"));
    }
}
