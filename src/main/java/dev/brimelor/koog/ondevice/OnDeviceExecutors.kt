package dev.brimelor.koog.ondevice

import ai.koog.prompt.executor.llms.MultiLLMPromptExecutor
import ai.koog.prompt.executor.model.PromptExecutorAPI

/**
 * Convenience: build a [PromptExecutorAPI] backed by a single on-device client.
 */
fun simpleOnDeviceExecutor(): PromptExecutorAPI = MultiLLMPromptExecutor(
    mapOf(OnDeviceLLMProvider to OnDeviceLLMClient()),
)
