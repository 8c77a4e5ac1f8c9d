// A short example: a caller's use of the library, with the stand-ins in stubs/ for the device's
// model and for the cloud. Run it with the README's command; its arguments are the prompt text.
package example

import ai.koog.prompt.dsl.prompt
import ai.koog.prompt.streaming.StreamFrame
import cloud.CloudStandInExecutor
import dev.brimelor.koog.ondevice.OnDeviceModels
import dev.brimelor.koog.ondevice.hybridExecutor
import dev.brimelor.koog.ondevice.simpleOnDeviceExecutor
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) = runBlocking {
    val cloud = CloudStandInExecutor()
    val executor = hybridExecutor(simpleOnDeviceExecutor(), cloud)
    val prompt = prompt("example") {
        system("You are a helpful assistant.")
        user(args.joinToString(" "))
    }

    println("Models: " + executor.models().joinToString { "${it.provider.id}/${it.id}" })
    report("On-device answer") { executor.execute(prompt, OnDeviceModels.Default).textContent() }
    report("Cloud answer") { executor.execute(prompt, cloud.model).textContent() }
    report("On-device stream") {
        buildString {
            executor.executeStreaming(prompt, OnDeviceModels.Default).collect { frame ->
                when (frame) {
                    is StreamFrame.TextDelta -> append("\n  delta: \"${frame.text}\"")
                    is StreamFrame.End -> append("\n  end: ${frame.finishReason}")
                    else -> append("\n  $frame")
                }
            }
        }
    }
    report("Harmful") { executor.moderate(prompt, OnDeviceModels.Default).isHarmful.toString() }
    executor.close()
}

private suspend fun report(label: String, block: suspend () -> String) {
    val result = try {
        block()
    } catch (e: Exception) {
        "failed: ${e.message?.trim()}"
    }
    println("$label: $result")
}
