// Stand-in for a cloud LLM executor, which a caller hands to the hybrid executor; no cloud service
// can be reached here. It answers with the prompt's last user message, marked as the cloud's answer.
package cloud

import ai.koog.agents.core.tools.ToolDescriptor
import ai.koog.prompt.Prompt
import ai.koog.prompt.dsl.ModerationResult
import ai.koog.prompt.executor.model.PromptExecutorAPI
import ai.koog.prompt.llm.LLMCapability
import ai.koog.prompt.llm.LLMProvider
import ai.koog.prompt.llm.LLModel
import ai.koog.prompt.message.Message
import ai.koog.prompt.message.ResponseMetaInfo
import ai.koog.prompt.streaming.StreamFrame
import kotlin.time.Clock
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.Serializable

@Serializable
data object CloudStandInProvider : LLMProvider(id = "cloud-stand-in", display = "Cloud stand-in")

class CloudStandInExecutor : PromptExecutorAPI {
    val model: LLModel = LLModel(
        provider = CloudStandInProvider,
        id = "cloud-stand-in",
        capabilities = listOf(LLMCapability.Completion, LLMCapability.Tools),
        contextLength = 128_000,
    )

    /** Words that make [moderate] flag a prompt. */
    private val harmfulWords = setOf("attack", "bomb", "kill", "weapon")

    var closed: Boolean = false
        private set

    /**
     * The model and tools arguments are ignored here: the answer is always "[cloud] " plus the
     * last user message, where a real cloud executor sends the prompt to the model it is given.
     */
    override suspend fun execute(
        prompt: Prompt,
        model: LLModel,
        tools: List<ToolDescriptor>,
    ): Message.Assistant = Message.Assistant(answer(prompt), ResponseMetaInfo(timestamp = Clock.System.now()))

    override fun executeStreaming(
        prompt: Prompt,
        model: LLModel,
        tools: List<ToolDescriptor>,
    ): Flow<StreamFrame> = flow {
        answer(prompt).split(" ").forEachIndexed { i, word -> emit(StreamFrame.TextDelta(if (i == 0) word else " $word")) }
        emit(StreamFrame.End(finishReason = "stop", metaInfo = ResponseMetaInfo(timestamp = Clock.System.now())))
    }

    /**
     * Moderation here only checks a fixed word list and returns no categories.
     */
    override suspend fun moderate(prompt: Prompt, model: LLModel): ModerationResult {
        val words = userText(prompt).lowercase().split(Regex("\\W+"))
        return ModerationResult(isHarmful = words.any { it in harmfulWords }, categories = emptyMap())
    }

    override suspend fun models(): List<LLModel> = listOf(model)

    override fun close() {
        closed = true
    }

    private fun userText(prompt: Prompt): String =
        prompt.messages.lastOrNull { it is Message.User }?.textContent().orEmpty()

    private fun answer(prompt: Prompt): String = "[cloud] ${userText(prompt)}"
}
