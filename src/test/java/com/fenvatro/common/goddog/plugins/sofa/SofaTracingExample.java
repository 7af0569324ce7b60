/*
 * Runs tracing end to end in one JVM: creates the Spring configuration, exports the echo service
 * over bolt, refers to it by direct URL, calls it once per command-line argument, then prints
 * every span the shared tracer finished before shutting sofa and Spring down.
 */
package com.fenvatro.common.goddog.plugins.sofa;

import com.alipay.sofa.rpc.config.ConsumerConfig;
import com.alipay.sofa.rpc.config.ProviderConfig;
import com.alipay.sofa.rpc.config.ServerConfig;
import com.alipay.sofa.rpc.context.RpcRuntimeContext;
import com.fenvatro.common.goddog.core.GoddogTracer;

import io.opentracing.mock.MockSpan;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 在同一个 jvm 中启动 provider 和 consumer,调用并打印 span 的示例
 */
public class SofaTracingExample {

    public interface EchoService {
        String echo(String text);
    }

    public static class EchoServiceImpl implements EchoService {
        @Override
        public String echo(String text) {
            // An empty string is the failure case: SofaTracingTest calls with "" to get an
            // IllegalArgumentException from the provider.
            if (text.isEmpty()) {
                throw new IllegalArgumentException("empty text");
            }
            return "echo: " + text;
        }
    }

    static EchoService exportAndRefer(EchoService service, int port) {
        new ProviderConfig<EchoService>()
                .setInterfaceId(EchoService.class.getName())
                .setRef(service)
                .setServer(new ServerConfig().setProtocol("bolt").setPort(port))
                .export();
        return new ConsumerConfig<EchoService>()
                .setInterfaceId(EchoService.class.getName())
                .setDirectUrl("bolt://127.0.0.1:" + port)
                .refer();
    }

    public static void main(String[] args) {
        // The context comes first because its tracer bean is the one whose finished spans are
        // printed at the end.
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(GoddogSofaConfiguration.class);
        EchoService echoService = exportAndRefer(new EchoServiceImpl(), 12200);
        for (String text : args) {
            try {
                System.out.println(echoService.echo(text));
            } catch (RuntimeException e) {
                System.out.println("call failed: " + e);
            }
        }
        for (MockSpan span : context.getBean(GoddogTracer.class).finishedSpans()) {
            // For one successful call this prints two lines with the same trace id, the server
            // line's parent equal to the client line's span id.
            System.out.printf("trace %d span %d parent %d %s %s%n", span.context().traceId(),
                    span.context().spanId(), span.parentId(), span.operationName(), span.tags());
        }
        RpcRuntimeContext.destroy();
        context.close();
    }
}
