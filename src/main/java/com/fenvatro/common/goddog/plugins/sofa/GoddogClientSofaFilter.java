/*
 * Traces each outgoing SOFA RPC call on the consumer side. It starts a client span named after the
 * invoked method and injects the span's context into the request through a SofaPropsCarrier. The
 * client span decorator then records the request, followed by the response or the failure. The
 * tracer and decorator are looked up lazily through SpringUtil on the first call.
 */
package com.fenvatro.common.goddog.plugins.sofa;

import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.ext.Extension;
import com.alipay.sofa.rpc.filter.AutoActive;
import com.alipay.sofa.rpc.filter.Filter;
import com.alipay.sofa.rpc.filter.FilterInvoker;
import com.fenvatro.common.goddog.core.GoddogTracer;

import io.opentracing.Scope;
import io.opentracing.Tracer;
import io.opentracing.propagation.Format;
import io.opentracing.tag.Tags;

/**
 * sofa rpc 客户端发送端过滤器
 */
@AutoActive(consumerSide = true)
@Extension("goddogClientSofaFilter")
public class GoddogClientSofaFilter extends Filter{

    private Tracer tracer;
    private GoddogSofaClientSpanDecorator spanDecorator;

    @Override
    public SofaResponse invoke(FilterInvoker invoker, SofaRequest request) throws SofaRpcException {
        if (tracer == null) {
            synchronized (GoddogClientSofaFilter.class) {
                if (tracer == null) {
                    tracer = SpringUtil.getBean(GoddogTracer.class);
                }
            }
        }

        if (spanDecorator == null) {
            synchronized (GoddogClientSofaFilter.class) {
                if (spanDecorator == null) {
                    spanDecorator = SpringUtil.getBean(GoddogSofaClientSpanDecorator.class);
                }
            }
        }

        // startActive(true) makes the span current on this thread and finishes it when the scope
        // is closed.
        Scope scope = tracer
                .buildSpan(request.getMethod().toString())
                .withTag(Tags.SPAN_KIND.getKey(), "client")
                .startActive(true);

        // Injection must come before invoker.invoke so that the context is on the request when it
        // is sent.
        tracer.inject(scope.span().context(), Format.Builtin.TEXT_MAP, new SofaPropsCarrier(request));

        spanDecorator.onRequest(request, scope.span());
        try {
            SofaResponse response = invoker.invoke(request);
            spanDecorator.onResponse(request, response, scope.span());
            return response;
        } catch (Throwable ex) {
            // The decorator sees the failure first, and then it is rethrown unchanged to the
            // caller.
            spanDecorator.onError(request, ex, scope.span());
            throw ex;
        } finally {
            // Closing in finally finishes the span whether the call returned or threw.
            scope.close();
        }
    }

}
