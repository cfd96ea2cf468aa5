/*
 * Turns the raw fields of a kotlin.Metadata annotation into a Hidden record of the JVM methods and
 * fields that Kotlin hides despite their access flags. read decides by metadata kind: a synthetic
 * class is hidden whole, a class walks its functions, properties and constructors, and a file
 * facade walks its top-level functions and properties. The helpers fill the method set, field set
 * and signature map that read creates. Each method entry is keyed by JVM name plus descriptor, so
 * a hidden method and its Kotlin signature share one key.
 */
package dev.ralsafen.core.jvm;

import dev.ralsafen.core.jvm.model.KotlinSignature;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.metadata.Attributes;
import kotlin.metadata.KmClass;
import kotlin.metadata.KmConstructor;
import kotlin.metadata.KmFunction;
import kotlin.metadata.KmProperty;
import kotlin.metadata.KmType;
import kotlin.metadata.KmValueParameter;
import kotlin.metadata.Visibility;
import kotlin.metadata.jvm.JvmExtensionsKt;
import kotlin.metadata.jvm.JvmFieldSignature;
import kotlin.metadata.jvm.JvmMetadataUtil;
import kotlin.metadata.jvm.JvmMethodSignature;
import kotlin.metadata.jvm.KotlinClassMetadata;

/**
 * Reads what the {@code kotlin.Metadata} annotation reveals beyond the JVM access flags: Kotlin
 * declarations that are neither public nor protected can still look public to ASM.
 */
final class KotlinVisibility {

    /** {@code kotlin.Metadata} kind of a synthetic class. */
    private static final int SYNTHETIC_CLASS = 3;

    /** The fields of a {@code kotlin.Metadata} annotation, as they appear in the bytecode. */
    static final class RawMetadata {
        /**
         * Boxed so that an absent kind stays null; read compares it to SYNTHETIC_CLASS only after
         * a null check, because unboxing null would throw.
         */
        Integer kind;
        int[] metadataVersion;
        String[] data1;
        String[] data2;
        String extraString;
        String packageName;
        Integer extraInt;
    }

    /**
     * What the metadata hides: the type itself, its hidden methods (by JVM key) and fields, whether
     * it is a file facade, and the Kotlin signatures (nullability, defaults) keyed by JVM method key.
     */
    record Hidden(boolean type, Set<String> methods, Set<String> fields, boolean facade,
            Map<String, KotlinSignature> signatures) {

        /**
         * Shared empty result, returned for unreadable metadata and for any parsed kind other than
         * class, file facade or synthetic class.
         */
        static final Hidden NONE = new Hidden(false, Set.of(), Set.of(), false, Map.of());
    }

    private KotlinVisibility() {
    }

    static Hidden read(RawMetadata raw) {
        // Checked before parsing, so a synthetic class is reported hidden even when its data
        // arrays would fail to parse.
        if (raw.kind != null && raw.kind == SYNTHETIC_CLASS) {
            // a synthetic class is hidden as a whole
            return new Hidden(true, Set.of(), Set.of(), false, Map.of());
        }
        try {
            KotlinClassMetadata metadata = KotlinClassMetadata.readLenient(
                    JvmMetadataUtil.Metadata(raw.kind, raw.metadataVersion, raw.data1, raw.data2,
                            raw.extraString, raw.packageName, raw.extraInt));
            Set<String> methods = new HashSet<>();
            Set<String> fields = new HashSet<>();
            Map<String, KotlinSignature> signatures = new HashMap<>();
            if (metadata instanceof KotlinClassMetadata.Class clazz) {
                KmClass kmClass = clazz.getKmClass();
                functions(kmClass.getFunctions(), methods, signatures);
                properties(kmClass.getProperties(), methods, fields, signatures);
                // Constructors follow the same hiding rule as functions; their signatures record
                // only the parameters, with the return-nullability flag set to false.
                for (KmConstructor constructor : kmClass.getConstructors()) {
                    if (hidden(Attributes.getVisibility(constructor))) {
                        add(JvmExtensionsKt.getSignature(constructor), methods);
                    }
                    put(signatures, JvmExtensionsKt.getSignature(constructor), new KotlinSignature(
                            constructor.getValueParameters().stream().map(KotlinVisibility::parameter).toList(), false));
                }
                // The type flag comes from the class's own visibility, so an internal class yields
                // type=true, while a public class with internal members yields type=false and
                // lists only those members.
                return new Hidden(hidden(Attributes.getVisibility(kmClass)), methods, fields, false, signatures);
            }
            if (metadata instanceof KotlinClassMetadata.FileFacade facade) {
                functions(facade.getKmPackage().getFunctions(), methods, signatures);
                properties(facade.getKmPackage().getProperties(), methods, fields, signatures);
                // A file facade is never hidden as a whole; only its non-public top-level
                // declarations are.
                return new Hidden(false, methods, fields, true, signatures);
            }
            // Covers metadata that parses as synthetic although the raw kind check above did not
            // match.
            if (metadata instanceof KotlinClassMetadata.SyntheticClass) {
                return new Hidden(true, Set.of(), Set.of(), false, Map.of());
            }
            return Hidden.NONE;
        } catch (RuntimeException | LinkageError unreadable) {
            // unreadable metadata hides nothing
            return Hidden.NONE;
        }
    }

    /**
     * A function's JVM method is added to methods only when its visibility is neither public nor
     * protected. Its Kotlin signature (parameters, return nullability, inline flag) is recorded
     * either way, and a function without a JVM signature is skipped in both places.
     */
    private static void functions(List<KmFunction> functions, Set<String> methods, Map<String, KotlinSignature> signatures) {
        for (KmFunction function : functions) {
            if (hidden(Attributes.getVisibility(function))) {
                add(JvmExtensionsKt.getSignature(function), methods);
            }
            put(signatures, JvmExtensionsKt.getSignature(function), new KotlinSignature(
                    function.getValueParameters().stream().map(KotlinVisibility::parameter).toList(),
                    Attributes.isNullable(function.getReturnType()), Attributes.isInline(function)));
        }
    }

    /**
     * Uses the name, whether a default is declared, and nullability; for a vararg the element type
     * is selected, but its nullability is never consulted.
     */
    private static KotlinSignature.Parameter parameter(KmValueParameter parameter) {
        // a vararg parameter is always reported as non-null
        KmType type = parameter.getVarargElementType() != null ? parameter.getVarargElementType()
                : parameter.getType();
        return new KotlinSignature.Parameter(parameter.getName(), Attributes.getDeclaresDefaultValue(parameter),
                parameter.getVarargElementType() != null ? false : Attributes.isNullable(type));
    }

    /**
     * Uses the same name+descriptor key as add, for example "foo(I)V", so signatures line up with
     * the hidden method set; a later entry with the same key replaces the earlier one.
     */
    private static void put(Map<String, KotlinSignature> signatures, JvmMethodSignature signature, KotlinSignature kotlinSignature) {
        if (signature != null) {
            signatures.put(signature.getName() + signature.getDescriptor(), kotlinSignature);
        }
    }

    /**
     * Signatures are recorded for every property. The getter has no parameters, and the setter has
     * one, named after the Kotlin setter parameter or "value" when there is none, with no default
     * and the property type's nullability.
     */
    private static void properties(List<KmProperty> properties, Set<String> methods, Set<String> fields, Map<String, KotlinSignature> signatures) {
        for (KmProperty property : properties) {
            boolean nullable = Attributes.isNullable(property.getReturnType());
            put(signatures, JvmExtensionsKt.getGetterSignature(property), new KotlinSignature(List.of(), nullable));
            KmValueParameter setter = property.getSetterParameter();
            put(signatures, JvmExtensionsKt.getSetterSignature(property), new KotlinSignature(
                    List.of(new KotlinSignature.Parameter(setter == null ? "value" : setter.getName(), false,
                            nullable)), false));
            // A hidden property hides its getter, setter and backing field together; a missing
            // setter or field gives a null signature, which is skipped.
            if (hidden(Attributes.getVisibility(property))) {
                add(JvmExtensionsKt.getGetterSignature(property), methods);
                add(JvmExtensionsKt.getSetterSignature(property), methods);
                JvmFieldSignature field = JvmExtensionsKt.getFieldSignature(property);
                if (field != null) {
                    fields.add(field.getName());
                }
            }
            else if (property.getSetter() != null && hidden(Attributes.getVisibility(property.getSetter()))) {
                // a visible property with a hidden setter
                add(JvmExtensionsKt.getSetterSignature(property), methods);
            }
        }
    }

    /**
     * Anything other than PUBLIC or PROTECTED counts as hidden, for example INTERNAL or PRIVATE.
     */
    private static boolean hidden(Visibility visibility) {
        return visibility != Visibility.PUBLIC && visibility != Visibility.PROTECTED;
    }

    private static void add(JvmMethodSignature signature, Set<String> methods) {
        if (signature != null) {
            methods.add(signature.getName() + signature.getDescriptor());
        }
    }
}
