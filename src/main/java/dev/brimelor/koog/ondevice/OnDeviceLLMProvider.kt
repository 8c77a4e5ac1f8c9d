/*
 * A serializable singleton that marks on-device models as their own Koog provider.
 */
package dev.brimelor.koog.ondevice

import ai.koog.prompt.llm.LLMProvider
import kotlinx.serialization.Serializable

@Serializable
data object OnDeviceLLMProvider : LLMProvider(id = "ondevice", display = "On-Device")
