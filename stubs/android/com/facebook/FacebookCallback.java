// A plain stand-in of the Facebook SDK's FacebookCallback for this host: the result of a sign-in.
package com.facebook;

public interface FacebookCallback<T> {
    void onSuccess(T result);

    void onCancel();

    void onError(FacebookException error);
}
