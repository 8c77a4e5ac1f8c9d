/*
 * Enumerates exactly two routing outcomes, ON_DEVICE and CLOUD.
 */
package dev.brimelor.koog.ondevice

enum class RoutingDecision {
    ON_DEVICE,

    CLOUD,
}
