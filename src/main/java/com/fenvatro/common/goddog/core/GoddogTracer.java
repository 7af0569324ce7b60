package com.fenvatro.common.goddog.core;

import io.opentracing.mock.MockTracer;

/**
 * goddog 的 tracer,核心不在本仓库,结束的 span 保存在内存中
 */
public class GoddogTracer extends MockTracer {
}
