/*
 * Write-only TextMap carrier that lets a tracer inject its trace context into the outgoing
 * request's props; anything that iterates it gets UnsupportedOperationException.
 */
package com.fenvatro.common.goddog.plugins.sofa;

import com.alipay.sofa.rpc.core.request.SofaRequest;

import io.opentracing.propagation.TextMap;

import java.util.Iterator;
import java.util.Map;

/**
 * 把 trace 上下文写入 sofaRequest 的 request props,只用于 inject
 */
public class SofaPropsCarrier implements TextMap {

    private final SofaRequest request;

    public SofaPropsCarrier(SofaRequest request) {
        this.request = request;
    }

    @Override
    public Iterator<Map.Entry<String, String>> iterator() {
        throw new UnsupportedOperationException("SofaPropsCarrier is only for inject");
    }

    @Override
    public void put(String key, String value) {
        // Keys and values are stored unchanged, so the reading side must look them up under the
        // same names the tracer wrote.
        request.addRequestProp(key, value);
    }
}
