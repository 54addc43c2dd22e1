package kr.peldezo

/**
 * Carries a nullable value through an RxJava subject, which rejects null itself.
 */
class Wrapper<T>(val value: T?)
