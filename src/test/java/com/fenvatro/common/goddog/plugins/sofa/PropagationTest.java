/*
 * Checks that a span context injected into a SofaRequest through SofaPropsCarrier is extracted
 * from that same request through SofaRequestCarrierAdapter with equal trace and span ids, and that
 * a request without props extracts null.
 */
package com.fenvatro.common.goddog.plugins.sofa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.fenvatro.common.goddog.core.GoddogTracer;

import io.opentracing.mock.MockSpan;
import io.opentracing.propagation.Format;
import org.junit.Test;

/**
 * trace 上下文经 request props 传递的测试
 */
public class PropagationTest {

    private final GoddogTracer tracer = new GoddogTracer();

    @Test
    public void injectedContextIsExtractedFromTheSameRequest() {
        SofaRequest request = new SofaRequest();
        MockSpan span = tracer.buildSpan("call").start();
        tracer.inject(span.context(), Format.Builtin.TEXT_MAP, new SofaPropsCarrier(request));

        // The cast accepts null, so if extraction found nothing the failure would show up as a
        // NullPointerException at traceId() rather than as an assertion message.
        MockSpan.MockContext extracted = (MockSpan.MockContext) tracer.extract(Format.Builtin.TEXT_MAP,
                new SofaRequestCarrierAdapter(request));
        assertEquals(span.context().traceId(), extracted.traceId());
        assertEquals(span.context().spanId(), extracted.spanId());
    }

    @Test
    public void requestWithoutPropsExtractsNoContext() {
        assertNull(tracer.extract(Format.Builtin.TEXT_MAP, new SofaRequestCarrierAdapter(new SofaRequest())));
    }
}
