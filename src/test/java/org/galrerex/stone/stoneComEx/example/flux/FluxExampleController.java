/*
 * Reactive sample endpoints called by FluxExampleTest: one returns a bean with null fields and an
 * HTML title, one throws a BusinessException carrying only a code, and one rejects a blank name
 * through Assert.
 */
package org.galrerex.stone.stoneComEx.example.flux;

import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.galrerex.stone.commmon.base.ResultVO;
import org.galrerex.stone.commmon.exception.BusinessException;
import org.galrerex.stone.stoneComEx.common.component.base.BaseController;
import org.galrerex.stone.stoneComEx.example.servlet.ExampleBean;
import reactor.core.publisher.Mono;

@RestController
public class FluxExampleController extends BaseController {

    /** 空值及xss转义 **/
    @GetMapping("/bean")
    public Mono<ResultVO<ExampleBean>> bean() {
        ExampleBean bean = new ExampleBean();
        bean.setTitle("<b>标题</b>");
        return Mono.just(getResultVO("0", "操作成功", bean));
    }

    /** 只给业务码, 信息取自 messages **/
    @GetMapping("/business")
    public Mono<ResultVO<String>> business() {
        // The exception is thrown before any Mono is built; its message defaults to "20001", equal
        // to the code, so the text is looked up.
        throw new BusinessException(20001);
    }

    /** name 为空时 IllegalArgumentException **/
    @GetMapping("/hello")
    public Mono<ResultVO<String>> hello(@RequestParam(defaultValue = "") String name) {
        // defaultValue "" makes a missing name reach Assert, whose IllegalArgumentException is
        // answered with code -1 and this message.
        Assert.hasText(name, "name 不能为空");
        return Mono.just(getResultVO("0", "操作成功", "你好, " + name));
    }
}
