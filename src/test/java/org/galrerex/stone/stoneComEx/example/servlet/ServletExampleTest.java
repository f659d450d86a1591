/*
 * Runs ServletExampleApp on a random port and drives ExampleController over HTTP, checking what
 * the library adds around it: its own handler mapping, JSON null filling and escaping, error
 * answers as JSON, callback wrapping, the upload limit message, request logging, request parameter
 * and body capture, @LogWatch output and the session locale. OutputCaptureExtension supplies
 * CapturedOutput so tests can search the console log. The log checks require the Authorization
 * value to appear only masked and the raw token never.
 */
package org.galrerex.stone.stoneComEx.example.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;
import org.galrerex.stone.stoneComEx.common.component.servlet.SimpleRequestMappingHandlerMapping;

@SpringBootTest(classes = ServletExampleApp.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(OutputCaptureExtension.class)
class ServletExampleTest {

    @Autowired
    private TestRestTemplate restTemplate;

    /**
     * Injected by the Spring MVC type so the test can check that the bean is the library's
     * subclass.
     */
    @Autowired
    private RequestMappingHandlerMapping requestMappingHandlerMapping;

    private JsonNode get(String url) throws Exception {
        return new ObjectMapper().readTree(restTemplate.getForObject(url, String.class));
    }

    private JsonNode postBody(String url, String body, String authorization) throws Exception {
        HttpHeaders headers = new HttpHeaders();
        // A client address followed by a proxy; the logging test expects the first address as the
        // logged IP.
        headers.set("X-Forwarded-For", "203.0.113.7, 127.0.0.1");
        // A text/plain body, so the request body stays a plain string that the map and log can
        // show.
        headers.setContentType(MediaType.TEXT_PLAIN);
        headers.set(HttpHeaders.AUTHORIZATION, authorization);
        return new ObjectMapper().readTree(restTemplate.postForObject(url, new HttpEntity<>(body, headers), String.class));
    }

    @Test
    void librarysMappingServesTheControllers() {
        assertTrue(requestMappingHandlerMapping instanceof SimpleRequestMappingHandlerMapping);
        // Confirms that the custom mapping is the one that registered /bean.
        assertTrue(requestMappingHandlerMapping.getHandlerMethods().keySet().stream()
                .anyMatch(info -> info.getPatternValues().contains("/bean")));
    }

    @Test
    void jsonFillsNullsAndEscapesHtml() throws Exception {
        JsonNode data = get("/bean").get("data");
        assertEquals("", data.get("name").asText());
        // Here the null Integer is written as 0, unlike in the reactive app.
        assertEquals(0, data.get("count").asInt());
        assertTrue(data.get("tags").isArray() && data.get("tags").size() == 0);
        assertEquals("&lt;b&gt;标题&lt;/b&gt;", data.get("title").asText());
        // The html field is exempt from escaping, so its tags come back as sent.
        assertEquals("<i>原样</i>", data.get("html").asText());
    }

    @Test
    void exceptionsAnswerJson(CapturedOutput output) throws Exception {
        JsonNode business = get("/business");
        assertEquals("20001", business.get("code").asText());
        assertEquals("示例业务异常", business.get("message").asText());
        // A GET to /hello without the required name is answered with code 580.
        assertEquals("580", get("/hello").get("code").asText());
        ResponseEntity<String> notFound = restTemplate.getForEntity("/nope", String.class);
        assertEquals(HttpStatus.NOT_FOUND, notFound.getStatusCode());
        // An unknown path gives HTTP 404 with a JSON body whose code is also 404.
        assertEquals("404", new ObjectMapper().readTree(notFound.getBody()).get("code").asText());
        // 异常日志中的请求头同样隐藏 Authorization
        assertEquals("-1", postBody("/hello", "body", "Bearer failed-token").get("code").asText());
        // The POST to the GET-only /hello above is answered with -1; its exception log shows the
        // header only as ******.
        assertTrue(output.getOut().contains("authorization=******"));
        assertFalse(output.getOut().contains("failed-token"));
    }

    @Test
    void callbackAnswerWrapsUtf8Json() throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(Collections.singletonList(MediaType.ALL));
        String answer = restTemplate.exchange("/callback?callback=cb", HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody();
        assertTrue(answer.startsWith("cb(") && answer.endsWith(")"));
        // Strips the three characters "cb(" and the closing ")" to leave the JSON.
        JsonNode json = new ObjectMapper().readTree(answer.substring(3, answer.length() - 1));
        assertEquals("操作成功", json.get("message").asText());
        assertEquals("你好", json.get("data").asText());
    }

    @Test
    void uploadOverLimitNamesTheLimit() throws Exception {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // 2048 bytes exceed the 1KB limit; the filename makes the form send this part as a file.
        form.add("file", new ByteArrayResource(new byte[2048]) {
            @Override
            public String getFilename() {
                return "big.bin";
            }
        });
        JsonNode answer = new ObjectMapper().readTree(restTemplate.postForObject("/upload", form, String.class));
        assertEquals("单个文件限制在1KB以下.", answer.get("message").asText());
    }

    @Test
    void requestLogMasksAuthorizationAndKeepsBody(CapturedOutput output) throws Exception {
        postBody("/request-map", "logged-body", "Bearer secret-token");
        // The request log may be written after the response, so the test polls up to 50 times at
        // 100 ms, about 5 seconds.
        for (int i = 0; i < 50 && !output.getOut().contains("调用接口过程:POST /request-map"); i++) {
            Thread.sleep(100);
        }
        // The search starts at this request's log entry, so the checks below apply to it.
        String line = output.getOut().substring(output.getOut().indexOf("调用接口过程:POST /request-map"));
        assertTrue(line.contains("\"authorization\":\"******\""));
        assertTrue(line.contains("logged-body"));
        // The trailing space shows that only the first forwarded address is logged, not the whole
        // list.
        assertTrue(line.contains("IP:203.0.113.7 "));
        assertFalse(output.getOut().contains("secret-token"));
    }

    @Test
    void requestMapHoldsParametersAndBody() throws Exception {
        // The repeated x values are joined with a comma, and the body is stored under requestBody.
        JsonNode data = postBody("/request-map?x=1&x=2&y=3", "the-body", "none").get("data");
        assertEquals("1,2", data.get("x").asText());
        assertEquals("3", data.get("y").asText());
        assertEquals("the-body", data.get("requestBody").asText());
    }

    @Test
    void logWatchLogsTimeAndResult(CapturedOutput output) throws Exception {
        get("/bean");
        // @LogWatch logs the method's run time and its serialized result.
        assertTrue(output.getOut().contains("ExampleController 方法bean执行时间"));
        assertTrue(output.getOut().contains("结果{\"code\":\"0\""));
    }

    @Test
    void in18UtilUsesSessionLocale() throws Exception {
        // Each call passes lang, so the session locale picks the message bundle for code 1.
        assertEquals("Example error text", get("/i18n?code=1&lang=en").get("data").asText());
        assertEquals("示例错误信息", get("/i18n?code=1&lang=zh_CN").get("data").asText());
    }
}
