/*
 * Stores the context Spring hands to this bean in a static field so static getBean can resolve
 * beans by type anywhere; before that bean is created, context is null and getBean throws
 * NullPointerException.
 */
package com.fenvatro.common.goddog.plugins.sofa;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 持有 spring 上下文,供过滤器取 bean
 */
public class SpringUtil implements ApplicationContextAware {

    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static <T> T getBean(Class<T> type) {
        return context.getBean(type);
    }
}
