/*
 * Catalogue of Koog LLModel descriptors built from OnDeviceModelInfo entries. Every built model
 * has OnDeviceLLMProvider as its provider and temperature and completion as its only capabilities.
 */
package dev.brimelor.koog.ondevice

import ai.koog.prompt.executor.clients.LLModelDefinitions
import ai.koog.prompt.llm.LLMCapability
import ai.koog.prompt.llm.LLModel
import dev.brimelor.ondevice.OnDeviceModelInfo
import dev.brimelor.ondevice.platformDefault

object OnDeviceModels : LLModelDefinitions {

    /**
     * This must be declared above the model fields: initialisation runs top to bottom, and
     * toLLModel would otherwise read it before it is set.
     */
    private val standardCapabilities = listOf(
        LLMCapability.Temperature,
        LLMCapability.Completion,
    )

    val GeminiNano: LLModel = OnDeviceModelInfo.geminiNano.toLLModel()
    val AppleFoundation: LLModel = OnDeviceModelInfo.appleFoundation.toLLModel()
    /**
     * Default is built separately and does not appear in the models list.
     */
    val Default: LLModel = OnDeviceModelInfo.platformDefault.toLLModel()

    private val supportedModels: List<LLModel> = listOf(GeminiNano, AppleFoundation)
    private val customModels: MutableList<LLModel> = mutableListOf()

    /**
     * The list is rebuilt on each read, so models added later show up.
     */
    override val models: List<LLModel> get() = supportedModels + customModels

    override fun addCustomModel(model: LLModel) {
        // Only the provider is checked, so the same model can be added twice.
        require(model.provider == OnDeviceLLMProvider) {
            "Model provider must be OnDevice"
        }
        customModels.add(model)
    }

    /**
     * The Int limits are widened to the Long values that LLModel takes.
     */
    private fun OnDeviceModelInfo.toLLModel(): LLModel = LLModel(
        provider = OnDeviceLLMProvider,
        id = this.id,
        capabilities = standardCapabilities,
        contextLength = contextLength.toLong(),
        maxOutputTokens = maxOutputTokens.toLong(),
    )
}
