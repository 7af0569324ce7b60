/*
 * Traces each incoming SOFA RPC call on the provider side. It extracts the caller's span context
 * from the request properties through SofaRequestCarrierAdapter and starts a server span named
 * after the invoked method as a child of that context. The server span decorator then records the
 * request, followed by the response or the failure. The tracer and decorator are looked up lazily
 * through SpringUtil on the first call.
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
import io.opentracing.SpanContext;
import io.opentracing.Tracer;
import io.opentracing.propagation.Format;
import io.opentracing.tag.Tags;

/**
 * sofa rpc 服务端接口调用时被动记录
 */
@AutoActive(providerSide = true)
@Extension("goddogServerSofaFilter")
public class GoddogServerSofaFilter extends Filter{
    
    private Tracer tracer;

    private GoddogSofaServerSpanDecorator spanDecorator;

    @Override
    public SofaResponse invoke(FilterInvoker invoker, SofaRequest request) throws SofaRpcException {
        if (tracer == null) {
            synchronized (GoddogServerSofaFilter.class) {
                if (tracer == null) {
                    tracer = SpringUtil.getBean(GoddogTracer.class);
                }
            }
        }
        if (spanDecorator == null) {
            synchronized (GoddogServerSofaFilter.class) {
                if (spanDecorator == null) {
                    spanDecorator = SpringUtil.getBean(GoddogSofaServerSpanDecorator.class);
                }
            }
        }

        // Extraction must happen before the span is built, because asChildOf needs the caller's
        // context to place this span in the same trace.
        SpanContext extractedContext = tracer.extract(Format.Builtin.TEXT_MAP, new SofaRequestCarrierAdapter(request));
        Scope scope =  tracer.buildSpan(request.getMethod().toString())
                .asChildOf(extractedContext)
                .withTag(Tags.SPAN_KIND.getKey(), "server")
                .startActive(true);
        // The decorator callbacks run while the scope is active, so this server span is the
        // current span for them.
        spanDecorator.onRequest(request, scope.span());
        try {
            SofaResponse response = invoker.invoke(request);
            spanDecorator.onResponse(request, response, scope.span());
            return response;
        } catch (Throwable ex) {
            spanDecorator.onError(request, ex, scope.span());
            throw ex;
        } finally {
            // The span was started with startActive(true), so closing the scope finishes it on
            // both success and failure.
            scope.close();
        }
    }
}
