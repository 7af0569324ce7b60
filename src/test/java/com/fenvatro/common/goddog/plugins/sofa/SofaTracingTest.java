/*
 * Shares one Spring context, tracer and echo consumer across the class, with the service wrapped
 * so the text "slow" parks two seconds first. Finished spans are cleared before each test, so
 * every test sees only the spans of its own call, finds the single client span, then the server
 * span in the same trace, and checks parent links and error tags.
 */
package com.fenvatro.common.goddog.plugins.sofa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.alipay.sofa.rpc.context.RpcInvokeContext;
import com.alipay.sofa.rpc.context.RpcRuntimeContext;
import com.alipay.sofa.rpc.core.exception.SofaTimeOutException;
import com.fenvatro.common.goddog.core.GoddogTracer;
import com.fenvatro.common.goddog.plugins.sofa.SofaTracingExample.EchoService;

import io.opentracing.mock.MockSpan;
import io.opentracing.tag.Tags;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 经 sofa rpc 真实调用,检查客户端和服务端 span 的测试
 */
public class SofaTracingTest {

    private static AnnotationConfigApplicationContext context;
    private static GoddogTracer tracer;
    private static EchoService echoService;

    @BeforeClass
    public static void start() {
        context = new AnnotationConfigApplicationContext(GoddogSofaConfiguration.class);
        tracer = context.getBean(GoddogTracer.class);
        EchoService service = new SofaTracingExample.EchoServiceImpl();
        // This lambda implements EchoService: "slow" waits two seconds before delegating,
        // outlasting the 300 ms timeout test, and all other text behaves like EchoServiceImpl.
        echoService = SofaTracingExample.exportAndRefer(text -> {
            if (text.equals("slow")) {
                LockSupport.parkNanos(TimeUnit.SECONDS.toNanos(2));
            }
            return service.echo(text);
        }, 12211);
    }

    @AfterClass
    public static void stop() {
        RpcRuntimeContext.destroy();
        context.close();
    }

    @Before
    public void reset() {
        // Without this reset, spans from earlier tests would remain and clientSpan would find more
        // than one client span.
        tracer.reset();
    }

    @Test
    public void goodCallGivesClientSpanAndItsServerChild() {
        assertEquals("echo: hi", echoService.echo("hi"));
        MockSpan client = clientSpan();
        MockSpan server = serverSpanOf(client);
        // The server span's parent being the client span shows the client's context reached the
        // server side.
        assertEquals(client.context().spanId(), server.parentId());
        assertNull(client.tags().get(Tags.ERROR.getKey()));
    }

    @Test
    public void serviceFailureMarksBothSpans() {
        assertThrows(IllegalArgumentException.class, () -> echoService.echo(""));
        MockSpan client = clientSpan();
        assertEquals(true, client.tags().get(Tags.ERROR.getKey()));
        assertEquals(true, serverSpanOf(client).tags().get(Tags.ERROR.getKey()));
    }

    @Test
    public void timeoutMarksClientSpanAndReachesCaller() {
        // 300 ms is set on the calling thread's invoke context and is well under the two-second
        // park, so the call times out.
        RpcInvokeContext.getContext().setTimeout(300);
        assertThrows(SofaTimeOutException.class, () -> echoService.echo("slow"));
        // Only the client span is checked, because the server may still be parked and its span not
        // yet finished when spans are read.
        assertEquals(true, clientSpan().tags().get(Tags.ERROR.getKey()));
    }

    private static MockSpan clientSpan() {
        // reduce throws as soon as a second client span appears and get throws
        // NoSuchElementException when there is none, so the result is exactly one span.
        return tracer.finishedSpans().stream()
                .filter(span -> "client".equals(span.tags().get(Tags.SPAN_KIND.getKey())))
                .reduce((first, second) -> {
                    throw new AssertionError("more than one client span");
                }).get();
    }

    private static MockSpan serverSpanOf(MockSpan client) {
        // get throws NoSuchElementException if no finished server span shares the client's trace
        // id.
        return tracer.finishedSpans().stream()
                .filter(span -> span.context().traceId() == client.context().traceId())
                .filter(span -> "server".equals(span.tags().get(Tags.SPAN_KIND.getKey())))
                .findFirst().get();
    }
}
