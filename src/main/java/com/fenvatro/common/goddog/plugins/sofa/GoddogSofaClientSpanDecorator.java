/*
 * Callbacks the client filter makes on each outgoing call's span: onRequest before invoking, then
 * onResponse after a return or onError when something throws.
 */
package com.fenvatro.common.goddog.plugins.sofa;

import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;

import io.opentracing.Span;

/**
 * sofa 客户端的decorator
 */
public interface GoddogSofaClientSpanDecorator {

    void onRequest(SofaRequest request, Span span);

    void onResponse(SofaRequest request, SofaResponse response, Span span);

    void onError(SofaRequest request, Throwable ex, Span span);
}
