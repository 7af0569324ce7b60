/*
 * Registers the beans that tracing relies on: the SpringUtil context holder, one shared
 * GoddogTracer whose finished spans callers later read from the context, and the sofa span
 * decorator.
 */
package com.fenvatro.common.goddog.plugins.sofa;

import com.fenvatro.common.goddog.core.GoddogTracer;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 提供过滤器所需 bean 的 spring 配置
 */
@Configuration
public class GoddogSofaConfiguration {

    @Bean
    public SpringUtil springUtil() {
        return new SpringUtil();
    }

    @Bean
    public GoddogTracer goddogTracer() {
        return new GoddogTracer();
    }

    @Bean
    public GoddogSofaSpanDecorator goddogSofaSpanDecorator() {
        return new GoddogSofaSpanDecorator();
    }
}
