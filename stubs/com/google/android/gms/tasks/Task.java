/*
 * Stand-in for the Play services task (not the real library): the stand-in services finish their
 * work before handing the task out, so listeners run at once on the caller's thread.
 */
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;
    private final Exception exception;

    private Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <T> Task<T> succeeded(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> failed(Exception exception) {
        return new Task<>(null, exception);
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public T getResult() {
        if (exception != null) {
            throw new IllegalStateException(exception);
        }
        return result;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> onSuccess) {
        if (exception == null) {
            onSuccess.onSuccess(result);
        }
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener onFailure) {
        if (exception != null) {
            onFailure.onFailure(exception);
        }
        return this;
    }
}
