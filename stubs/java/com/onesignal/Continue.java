package com.onesignal;

/**
 * Stand-in for the OneSignal SDK v5's Continue: wraps a Java callback that a OneSignal call
 * resumes with its result.
 */
public final class Continue<R> {
    private final Callback<R> callback;

    private Continue(Callback<R> callback) {
        this.callback = callback;
    }

    public static <R> Continue<R> with(Callback<R> callback) {
        return new Continue<>(callback);
    }

    void resume(boolean success, R data) {
        callback.onFinished(new Result<>(success, data));
    }

    public interface Callback<R> {
        void onFinished(Result<R> result);
    }

    public static final class Result<R> {
        private final boolean success;
        private final R data;

        Result(boolean success, R data) {
            this.success = success;
            this.data = data;
        }

        public boolean isSuccess() {
            return success;
        }

        public R getData() {
            return data;
        }
    }
}
