package org.jetbrains.compose.resources

/**
 * The content hash that the Compose resources Gradle plugin puts on each generated accessor (it
 * ships with the generated code, not with the resources library); nothing reads it at run time.
 */
@Target(AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
@Retention(AnnotationRetention.BINARY)
internal annotation class ResourceContentHash(val hash: Int)
