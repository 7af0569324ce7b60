/*
 * Tags each sofa call span with component "sofa-rpc" and the target service name, and on any
 * failure sets the error tag and logs an "error" event carrying either the error message or the
 * throwable.
 */
package com.fenvatro.common.goddog.plugins.sofa;

import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;

import io.opentracing.Span;
import io.opentracing.tag.Tags;

import java.util.HashMap;
import java.util.Map;

/**
 * sofa 客户端和服务端共用的 decorator,打标签并标记失败的调用
 */
public class GoddogSofaSpanDecorator implements GoddogSofaClientSpanDecorator, GoddogSofaServerSpanDecorator {

    @Override
    public void onRequest(SofaRequest request, Span span) {
        Tags.COMPONENT.set(span, "sofa-rpc");
        span.setTag("sofa.service", request.getTargetServiceUniqueName());
    }

    @Override
    public void onResponse(SofaRequest request, SofaResponse response, Span span) {
        // A framework error is checked first and logged under "message"; only when it is absent is
        // an application result that is itself a Throwable logged under "error.object", so one
        // response never logs both.
        if (response.isError()) {
            markError(span, "message", response.getErrorMsg());
        } else if (response.getAppResponse() instanceof Throwable) {
            markError(span, "error.object", response.getAppResponse());
        }
    }

    @Override
    public void onError(SofaRequest request, Throwable ex, Span span) {
        markError(span, "error.object", ex);
    }

    private void markError(Span span, String key, Object value) {
        // Every failure path funnels here, so a failed span always gets both the error tag and
        // exactly one error log entry.
        Tags.ERROR.set(span, true);
        Map<String, Object> fields = new HashMap<>();
        fields.put("event", "error");
        fields.put(key, value);
        span.log(fields);
    }
}
