/*
 * Adapts a SOFA request's properties to the OpenTracing TextMap carrier. The properties are copied
 * into a private string map at construction, and a tracer reads that map through iterator and
 * writes to it through put.
 */
package com.fenvatro.common.goddog.plugins.sofa;

import com.alipay.sofa.rpc.core.request.SofaRequest;

import io.opentracing.propagation.TextMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 实现 TextMap 接口
 *
 * sofaRequest 到 text map 的适配器
 */
public class SofaRequestCarrierAdapter implements TextMap{

    private Map<String, String> props;

    public SofaRequestCarrierAdapter(SofaRequest request){
        Map<String, Object> props = request.getRequestProps();
        this.props = new HashMap<>();
        // A missing or empty property map leaves the copy empty, so iteration yields nothing.
        if (props == null || props.isEmpty()) {
            return;
        }

        for (Map.Entry<String, Object> entry : props.entrySet()) {
            if (entry.getValue() == null) {
                this.props.put(entry.getKey(), null);
                continue;
            }
            // Non-null values are stored by toString; for example, an Integer 7 becomes "7".
            this.props.put(entry.getKey(), entry.getValue().toString());
        }
    }

    @Override
    public Iterator<Map.Entry<String, String>> iterator() {
        return props.entrySet().iterator();
    }

    @Override
    public void put(String key, String value) {
        // Writes go only to the copy and leave the wrapped request unchanged.
        props.put(key, value);
    }
}
