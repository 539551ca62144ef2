// Stand-in of Mojang DataFixerUpper (host library): plain, written from the mod's callers.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/** A value, or an error message explaining why there is none. */
public final class DataResult<R> {
    private final R value;
    private final Supplier<String> message;   // null on success

    private DataResult(R value, Supplier<String> message) {
        this.value = value;
        this.message = message;
    }

    public static <R> DataResult<R> success(R value) { return new DataResult<>(value, null); }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, message);
    }

    public boolean isSuccess() { return message == null; }

    public boolean isError() { return message != null; }

    public Optional<R> result() {
        return isSuccess() ? Optional.ofNullable(value) : Optional.empty();
    }

    public Optional<Error<R>> error() {
        return isError() ? Optional.of(new Error<>(message)) : Optional.empty();
    }

    /** The value; on an error the message goes to onError and the result is empty. */
    public Optional<R> resultOrPartial(Consumer<String> onError) {
        // An error here never carries a value, so this always gives empty on an error.
        // DataFixerUpper returns the error's partial value when it has one.
        if (isError()) onError.accept(message.get());
        return result();
    }

    /**
     * In this stub this is the same as result(). In DataFixerUpper it returns an error's partial
     * value and drops the message.
     */
    public Optional<R> resultOrPartial() { return result(); }

    public R getOrThrow() { return getOrThrow(IllegalStateException::new); }

    public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (isError()) throw exception.apply(message.get());
        return value;
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> f) {
        return isSuccess() ? success(f.apply(value)) : error(message);
    }

    public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> f) {
        return isSuccess() ? f.apply(value) : error(message);
    }

    public DataResult<R> mapError(UnaryOperator<String> f) {
        Supplier<String> old = message;
        return isSuccess() ? this : error(() -> f.apply(old.get()));
    }

    @Override
    public String toString() {
        return isSuccess() ? "DataResult.Success[" + value + "]"
                : "DataResult.Error['" + message.get() + "']";
    }

    /** The error side of a result. */
    public static final class Error<R> {
        private final Supplier<String> message;

        private Error(Supplier<String> message) { this.message = message; }

        public String message() { return message.get(); }

        @Override
        public String toString() { return "DataResult.Error['" + message() + "']"; }
    }
}
