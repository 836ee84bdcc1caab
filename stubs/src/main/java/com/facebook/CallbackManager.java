// Stand-in for the Facebook SDK interface com.facebook.CallbackManager, written for this project.
// The manager made by Factory.create() keeps, per request code, the callback that a stand-in dialog
// or LoginManager registered, and turns the activity result of the screen they started into that
// callback: an EXTRA_ERROR extra gives onError, RESULT_OK gives onSuccess, anything else onCancel.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public interface CallbackManager {
    /** Extra of a result Intent: an error message; the callback then hears onError. */
    String EXTRA_ERROR = "com.facebook.stand_in.ERROR";

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /** Reads the success result out of the Intent handed back; may throw to report an error. */
    interface ResultReader<R> {
        R read(Intent data);
    }

    final class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return new Impl();
        }
    }

    final class Impl implements CallbackManager {
        private interface Handler {
            void handle(int resultCode, Intent data);
        }

        private final Map<Integer, Handler> handlers = new HashMap<Integer, Handler>();

        private Impl() {
        }

        public static <R> void register(CallbackManager manager, int requestCode,
                final FacebookCallback<R> callback, final ResultReader<R> reader) {
            if (!(manager instanceof Impl)) {
                throw new FacebookException("Unexpected CallbackManager, use CallbackManager.Factory.create()");
            }
            Impl impl = (Impl) manager;
            synchronized (impl.handlers) {
                impl.handlers.put(requestCode, new Handler() {
                    @Override
                    public void handle(int resultCode, Intent data) {
                        if (data != null && data.hasExtra(EXTRA_ERROR)) {
                            callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
                        } else if (resultCode == Activity.RESULT_OK) {
                            R result;
                            try {
                                result = reader.read(data);
                            } catch (FacebookException e) {
                                callback.onError(e);
                                return;
                            }
                            callback.onSuccess(result);
                        } else {
                            callback.onCancel();
                        }
                    }
                });
            }
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            Handler handler;
            synchronized (handlers) {
                handler = handlers.get(requestCode);
            }
            if (handler == null) {
                return false;
            }
            handler.handle(resultCode, data);
            return true;
        }
    }
}
