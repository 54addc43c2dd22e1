/* Stand-in: the class the Android Gradle plugin's data-binding compiler would generate (no such compiler here). */
package androidx.databinding

/**
 * What the data-binding annotation processor would generate (AGP only). DataBindingUtil's static
 * initialiser instantiates this class; without it every DataBindingUtil call throws
 * NoClassDefFoundError. Add hand-written DataBinderMapper subclasses here to map layouts to bindings.
 */
class DataBinderMapperImpl : MergedDataBinderMapper()
