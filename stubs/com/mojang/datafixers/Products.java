// Stand-in of Mojang DataFixerUpper (host library): plain, written from the mod's callers.
package com.mojang.datafixers;

import com.mojang.datafixers.util.*;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Groups of 1 to 16 record fields, made by {@code RecordCodecBuilder.Instance.group}. O is the
 * record type; {@code and} adds one more field, {@code apply} gives the function that builds
 * the record from the field values.
 */
public final class Products {
    private Products() {}

    /**
     * Unlike DataFixerUpper, whose product classes keep each field in its own member and store
     * null as given, this stub keeps the fields in one ordered list. List.copyOf here and List.of
     * in each constructor throw NullPointerException on a null field, so a null builder fails when
     * the group is made rather than later.
     */
    private static <O> List<RecordCodecBuilder<O, ?>> plus(List<RecordCodecBuilder<O, ?>> fields,
                                                          RecordCodecBuilder<O, ?> field) {
        List<RecordCodecBuilder<O, ?>> out = new ArrayList<>(fields);
        out.add(field);
        return List.copyOf(out);
    }

    /**
     * Unlike DataFixerUpper's P1, which is typed by an applicative kind and offers accessors such
     * as t1(), this stub is typed by the record type O and exposes no field accessors. The list
     * order is the argument order, and apply relies on that order.
     */
    public static final class P1<O, T1> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P1(RecordCodecBuilder<O, T1> t1) {
            this(List.of(t1));
        }

        private P1(List<RecordCodecBuilder<O, ?>> fields) { this.fields = fields; }

        public <T2> P2<O, T1, T2> and(RecordCodecBuilder<O, T2> t2) {
            return new P2<>(plus(fields, t2));
        }

        /**
         * The instance argument is ignored here, unlike DataFixerUpper, where apply combines the
         * fields through that applicative instance. This stub passes the field list to
         * RecordCodecBuilder.combine and casts each value by its position, so v[0] is taken as T1.
         */
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance,
                Function<T1, R> function) {
            return RecordCodecBuilder.combine(fields, v -> function.apply((T1) v[0]));
        }
    }

    public static final class P2<O, T1, T2> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P2(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2) {
            this(List.of(t1, t2));
        }

        private P2(List<RecordCodecBuilder<O, ?>> fields) { this.fields = fields; }

        public <T3> P3<O, T1, T2, T3> and(RecordCodecBuilder<O, T3> t3) {
            return new P3<>(plus(fields, t3));
        }

        /**
         * The casts are unchecked because of erasure, so a v[1] of the wrong type is not caught
         * here. It fails only where function uses it as a T2.
         */
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance,
                BiFunction<T1, T2, R> function) {
            return RecordCodecBuilder.combine(fields, v -> function.apply((T1) v[0], (T2) v[1]));
        }
    }

    public static final class P3<O, T1, T2, T3> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P3(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2,
                RecordCodecBuilder<O, T3> t3) {
            this(List.of(t1, t2, t3));
        }

        private P3(List<RecordCodecBuilder<O, ?>> fields) { this.fields = fields; }

        public <T4> P4<O, T1, T2, T3, T4> and(RecordCodecBuilder<O, T4> t4) {
            return new P4<>(plus(fields, t4));
        }

        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance,
                Function3<T1, T2, T3, R> function) {
            return RecordCodecBuilder.combine(fields, v -> function.apply((T1) v[0], (T2) v[1],
                    (T3) v[2]));
        }
    }

    public static final class P4<O, T1, T2, T3, T4> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P4(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2,
                RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4) {
            this(List.of(t1, t2, t3, t4));
        }

        private P4(List<RecordCodecBuilder<O, ?>> fields) { this.fields = fields; }

        public <T5> P5<O, T1, T2, T3, T4, T5> and(RecordCodecBuilder<O, T5> t5) {
            return new P5<>(plus(fields, t5));
        }

        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance,
                Function4<T1, T2, T3, T4, R> function) {
            return RecordCodecBuilder.combine(fields, v -> function.apply((T1) v[0], (T2) v[1],
                    (T3) v[2], (T4) v[3]));
        }
    }

    public static final class P5<O, T1, T2, T3, T4, T5> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P5(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2,
                RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4,
                RecordCodecBuilder<O, T5> t5) {
            this(List.of(t1, t2, t3, t4, t5));
        }

        private P5(List<RecordCodecBuilder<O, ?>> fields) { this.fields = fields; }

        public <T6> P6<O, T1, T2, T3, T4, T5, T6> and(RecordCodecBuilder<O, T6> t6) {
            return new P6<>(plus(fields, t6));
        }

        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance,
                Function5<T1, T2, T3, T4, T5, R> function) {
            return RecordCodecBuilder.combine(fields, v -> function.apply((T1) v[0], (T2) v[1],
                    (T3) v[2], (T4) v[3], (T5) v[4]));
        }
    }

    public static final class P6<O, T1, T2, T3, T4, T5, T6> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P6(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2,
                RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4,
                RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6) {
            this(List.of(t1, t2, t3, t4, t5, t6));
        }

        private P6(List<RecordCodecBuilder<O, ?>> fields) { this.fields = fields; }

        public <T7> P7<O, T1, T2, T3, T4, T5, T6, T7> and(RecordCodecBuilder<O, T7> t7) {
            return new P7<>(plus(fields, t7));
        }

        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance,
                Function6<T1, T2, T3, T4, T5, T6, R> function) {
            return RecordCodecBuilder.combine(fields, v -> function.apply((T1) v[0], (T2) v[1],
                    (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5]));
        }
    }

    public static final class P7<O, T1, T2, T3, T4, T5, T6, T7> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P7(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2,
                RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4,
                RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6,
                RecordCodecBuilder<O, T7> t7) {
            this(List.of(t1, t2, t3, t4, t5, t6, t7));
        }

        private P7(List<RecordCodecBuilder<O, ?>> fields) { this.fields = fields; }

        public <T8> P8<O, T1, T2, T3, T4, T5, T6, T7, T8> and(RecordCodecBuilder<O, T8> t8) {
            return new P8<>(plus(fields, t8));
        }

        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance,
                Function7<T1, T2, T3, T4, T5, T6, T7, R> function) {
            return RecordCodecBuilder.combine(fields, v -> function.apply((T1) v[0], (T2) v[1],
                    (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6]));
        }
    }

    public static final class P8<O, T1, T2, T3, T4, T5, T6, T7, T8> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P8(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2,
                RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4,
                RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6,
                RecordCodecBuilder<O, T7> t7, RecordCodecBuilder<O, T8> t8) {
            this(List.of(t1, t2, t3, t4, t5, t6, t7, t8));
        }

        private P8(List<RecordCodecBuilder<O, ?>> fields) { this.fields = fields; }

        public <T9> P9<O, T1, T2, T3, T4, T5, T6, T7, T8, T9> and(RecordCodecBuilder<O, T9> t9) {
            return new P9<>(plus(fields, t9));
        }

        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance,
                Function8<T1, T2, T3, T4, T5, T6, T7, T8, R> function) {
            return RecordCodecBuilder.combine(fields, v -> function.apply((T1) v[0], (T2) v[1],
                    (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7]));
        }
    }

    public static final class P9<O, T1, T2, T3, T4, T5, T6, T7, T8, T9> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P9(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2,
                RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4,
                RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6,
                RecordCodecBuilder<O, T7> t7, RecordCodecBuilder<O, T8> t8,
                RecordCodecBuilder<O, T9> t9) {
            this(List.of(t1, t2, t3, t4, t5, t6, t7, t8, t9));
        }

        private P9(List<RecordCodecBuilder<O, ?>> fields) { this.fields = fields; }

        public <T10> P10<O, T1, T2, T3, T4, T5, T6, T7, T8, T9,
                T10> and(RecordCodecBuilder<O, T10> t10) {
            return new P10<>(plus(fields, t10));
        }

        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance,
                Function9<T1, T2, T3, T4, T5, T6, T7, T8, T9, R> function) {
            return RecordCodecBuilder.combine(fields, v -> function.apply((T1) v[0], (T2) v[1],
                    (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8]));
        }
    }

    public static final class P10<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P10(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2,
                RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4,
                RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6,
                RecordCodecBuilder<O, T7> t7, RecordCodecBuilder<O, T8> t8,
                RecordCodecBuilder<O, T9> t9, RecordCodecBuilder<O, T10> t10) {
            this(List.of(t1, t2, t3, t4, t5, t6, t7, t8, t9, t10));
        }

        private P10(List<RecordCodecBuilder<O, ?>> fields) { this.fields = fields; }

        public <T11> P11<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10,
                T11> and(RecordCodecBuilder<O, T11> t11) {
            return new P11<>(plus(fields, t11));
        }

        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance,
                Function10<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, R> function) {
            return RecordCodecBuilder.combine(fields, v -> function.apply((T1) v[0], (T2) v[1],
                    (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8],
                    (T10) v[9]));
        }
    }

    public static final class P11<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P11(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2,
                RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4,
                RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6,
                RecordCodecBuilder<O, T7> t7, RecordCodecBuilder<O, T8> t8,
                RecordCodecBuilder<O, T9> t9, RecordCodecBuilder<O, T10> t10,
                RecordCodecBuilder<O, T11> t11) {
            this(List.of(t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11));
        }

        private P11(List<RecordCodecBuilder<O, ?>> fields) { this.fields = fields; }

        public <T12> P12<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11,
                T12> and(RecordCodecBuilder<O, T12> t12) {
            return new P12<>(plus(fields, t12));
        }

        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance,
                Function11<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, R> function) {
            return RecordCodecBuilder.combine(fields, v -> function.apply((T1) v[0], (T2) v[1],
                    (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8],
                    (T10) v[9], (T11) v[10]));
        }
    }

    public static final class P12<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P12(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2,
                RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4,
                RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6,
                RecordCodecBuilder<O, T7> t7, RecordCodecBuilder<O, T8> t8,
                RecordCodecBuilder<O, T9> t9, RecordCodecBuilder<O, T10> t10,
                RecordCodecBuilder<O, T11> t11, RecordCodecBuilder<O, T12> t12) {
            this(List.of(t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11, t12));
        }

        private P12(List<RecordCodecBuilder<O, ?>> fields) { this.fields = fields; }

        public <T13> P13<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12,
                T13> and(RecordCodecBuilder<O, T13> t13) {
            return new P13<>(plus(fields, t13));
        }

        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance,
                Function12<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, R> function) {
            return RecordCodecBuilder.combine(fields, v -> function.apply((T1) v[0], (T2) v[1],
                    (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8],
                    (T10) v[9], (T11) v[10], (T12) v[11]));
        }
    }

    public static final class P13<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P13(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2,
                RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4,
                RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6,
                RecordCodecBuilder<O, T7> t7, RecordCodecBuilder<O, T8> t8,
                RecordCodecBuilder<O, T9> t9, RecordCodecBuilder<O, T10> t10,
                RecordCodecBuilder<O, T11> t11, RecordCodecBuilder<O, T12> t12,
                RecordCodecBuilder<O, T13> t13) {
            this(List.of(t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11, t12, t13));
        }

        private P13(List<RecordCodecBuilder<O, ?>> fields) { this.fields = fields; }

        public <T14> P14<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13,
                T14> and(RecordCodecBuilder<O, T14> t14) {
            return new P14<>(plus(fields, t14));
        }

        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance,
                Function13<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, R> function) {
            return RecordCodecBuilder.combine(fields, v -> function.apply((T1) v[0], (T2) v[1],
                    (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8],
                    (T10) v[9], (T11) v[10], (T12) v[11], (T13) v[12]));
        }
    }

    public static final class P14<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P14(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2,
                RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4,
                RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6,
                RecordCodecBuilder<O, T7> t7, RecordCodecBuilder<O, T8> t8,
                RecordCodecBuilder<O, T9> t9, RecordCodecBuilder<O, T10> t10,
                RecordCodecBuilder<O, T11> t11, RecordCodecBuilder<O, T12> t12,
                RecordCodecBuilder<O, T13> t13, RecordCodecBuilder<O, T14> t14) {
            this(List.of(t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11, t12, t13, t14));
        }

        private P14(List<RecordCodecBuilder<O, ?>> fields) { this.fields = fields; }

        public <T15> P15<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14,
                T15> and(RecordCodecBuilder<O, T15> t15) {
            return new P15<>(plus(fields, t15));
        }

        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance,
                Function14<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14,
                R> function) {
            return RecordCodecBuilder.combine(fields, v -> function.apply((T1) v[0], (T2) v[1],
                    (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8],
                    (T10) v[9], (T11) v[10], (T12) v[11], (T13) v[12], (T14) v[13]));
        }
    }

    public static final class P15<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14,
                T15> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P15(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2,
                RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4,
                RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6,
                RecordCodecBuilder<O, T7> t7, RecordCodecBuilder<O, T8> t8,
                RecordCodecBuilder<O, T9> t9, RecordCodecBuilder<O, T10> t10,
                RecordCodecBuilder<O, T11> t11, RecordCodecBuilder<O, T12> t12,
                RecordCodecBuilder<O, T13> t13, RecordCodecBuilder<O, T14> t14,
                RecordCodecBuilder<O, T15> t15) {
            this(List.of(t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11, t12, t13, t14, t15));
        }

        private P15(List<RecordCodecBuilder<O, ?>> fields) { this.fields = fields; }

        public <T16> P16<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15,
                T16> and(RecordCodecBuilder<O, T16> t16) {
            return new P16<>(plus(fields, t16));
        }

        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance,
                Function15<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15,
                R> function) {
            return RecordCodecBuilder.combine(fields, v -> function.apply((T1) v[0], (T2) v[1],
                    (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8],
                    (T10) v[9], (T11) v[10], (T12) v[11], (T13) v[12], (T14) v[13], (T15) v[14]));
        }
    }

    public static final class P16<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14,
                T15, T16> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P16(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2,
                RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4,
                RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6,
                RecordCodecBuilder<O, T7> t7, RecordCodecBuilder<O, T8> t8,
                RecordCodecBuilder<O, T9> t9, RecordCodecBuilder<O, T10> t10,
                RecordCodecBuilder<O, T11> t11, RecordCodecBuilder<O, T12> t12,
                RecordCodecBuilder<O, T13> t13, RecordCodecBuilder<O, T14> t14,
                RecordCodecBuilder<O, T15> t15, RecordCodecBuilder<O, T16> t16) {
            this(List.of(t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11, t12, t13, t14, t15, t16));
        }

        private P16(List<RecordCodecBuilder<O, ?>> fields) { this.fields = fields; }

        /**
         * As in every apply above, the instance is ignored. P16 has no and, so in this stub, as in
         * DataFixerUpper, sixteen fields is the most one group can hold.
         */
        @SuppressWarnings("unchecked")
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance,
                Function16<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16,
                R> function) {
            return RecordCodecBuilder.combine(fields, v -> function.apply((T1) v[0], (T2) v[1],
                    (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6], (T8) v[7], (T9) v[8],
                    (T10) v[9], (T11) v[10], (T12) v[11], (T13) v[12], (T14) v[13], (T15) v[14],
                    (T16) v[15]));
        }
    }
}
