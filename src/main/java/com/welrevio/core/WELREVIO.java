/*
 * Holds the data classes and callback wrappers passed between native code and Unity: login, ad and
 * in-app-purchase parameter classes keep their closures in public fields. WELREVIOBridge turns
 * each closure into a string key when serializing and rebuilds closures from keys when
 * deserializing. Every closure family packs its typed arguments into one Object[] for a single
 * interface method, so one bridge callback serves every arity. When no generic type is known,
 * argumentTypes tells the bridge how to decode the incoming arguments.
 */
package com.welrevio.core;

import com.welrevio.core.classs.IAP;
import com.welrevio.core.classs.Login;
import com.welrevio.core.classs.Statist;
import com.welrevio.core.executor.ad.SGAdEnum;
import com.welrevio.core.tools.SGPromise;

import java.lang.reflect.Type;

public class WELREVIO {

    public static class LoginParam extends SGCallBack1<Login.UserInfo> {
        public String channel;
    }


    public static class LoginParam1 extends SGCallBack1<Login.UserInfo> {
        public Statist.IAPEventType channel;
    }

    public static class PlayAdParam {
        public SGAdEnum.AdType adType;
        public String adLocation;
        public SGClosure1<AdData> onShow;
        public SGClosure1<AdData> onClick;
        public SGClosure1<AdData> onReward;
        public SGClosure1<AdData> onClose;
        public SGClosure2<AdData, SGError> onError;
    }

    public static class AdData {
        public SGAdEnum.AdType adType;
        public String adLocation;
    }

    /**
     * close is a closure field, so when this result is serialized by the bridge it is sent as a
     * native key that the other side can invoke.
     */
    public static class PlayAdResult {
        public SGClosure close;
    }

    public static class AdValue {
        public String arg;
        public SGAdEnum.AdType adType;
        public String channel;
        public double price;
        public String currency;
        public String adSource;
    }

    /**
     * Base callback with no return value. performClosure sends an empty array, so the listener
     * must handle zero elements.
     */
    public static class SGClosure extends SGArgMents {
        public SGClosure(Listener listener) {
            this.listener = listener;
        }

        private Listener listener = null;

        public void performClosure() {
            listener.onListener(new Object[]{});
        }

        /**
         * The bridge calls this with arguments it has already decoded, and the array reaches the
         * listener unchanged.
         */
        public void performClosureWithArgList(Object[] args) {
            listener.onListener(args);
        }
    }

    /**
     * Packs one typed argument into a one-element array, so the listener reads it at index 0.
     */
    public static class SGClosure1<T1> extends SGClosure {
        public SGClosure1(Listener listener) {
            super(listener);
        }

        public void performClosure(T1 arg1) {
            performClosureWithArgList(new Object[]{arg1});
        }
    }

    /**
     * Packs two arguments in call order, so the listener sees arg1 at index 0 and arg2 at index 1.
     */
    public static class SGClosure2<T1, T2> extends SGClosure {
        public SGClosure2(Listener listener) {
            super(listener);
        }

        public void performClosure(T1 arg1, T2 arg2) {
            performClosureWithArgList(new Object[]{arg1, arg2});
        }
    }

    public interface Listener {
        void onListener(Object[] array);
    }

    /**
     * Works like SGClosure but returns the handler's value, which the bridge serializes back. Its
     * first generic argument is the return type, which the bridge skips when decoding arguments,
     * so SGReturnClosure2<R, T1, T2> expects two incoming values.
     */
    public static class SGReturnClosure<R> extends SGArgMents {
        public SGReturnClosure(Handle<R> handle) {
            this.handle = handle;
        }

        private Handle<R> handle = null;

        public R performClosure() {
            return performClosureWithArgList(new Object[]{});
        }

        public R performClosureWithArgList(Object[] args) {
            return handle.onHandle(args);
        }
    }

    public static class SGReturnClosure1<R, T1> extends SGReturnClosure<R> {
        public SGReturnClosure1(Handle<R> handle) {
            super(handle);
        }

        public R performClosure(T1 arg1) {
            return performClosureWithArgList(new Object[]{arg1});
        }
    }

    public static class SGReturnClosure2<R, T1, T2> extends SGReturnClosure<R> {
        public SGReturnClosure2(Handle<R> handle) {
            super(handle);
        }

        public R performClosure(T1 arg1, T2 arg2) {
            return performClosureWithArgList(new Object[]{arg1, arg2});
        }
    }

    public interface Handle<R> {
        R onHandle(Object[] array);
    }

    /**
     * Handler returns an SGPromise. The bridge builds these from Unity keys and treats the first
     * generic argument as the type of the promised value.
     */
    public static class SGPromiseClosure<R> extends SGArgMents {
        public SGPromiseClosure(PromiseHanle<R> handle) {
            this.handle = handle;
        }

        private PromiseHanle<R> handle = null;

        public SGPromise<R> performClosure() {
            return performClosureWithArgList(new Object[]{});
        }

        public SGPromise<R> performClosureWithArgList(Object[] args) {
            return handle.onPromiseHanle(args);
        }
    }

    public static class SGPromiseClosure1<R, T1> extends SGPromiseClosure<R> {
        public SGPromiseClosure1(PromiseHanle<R> handle) {
            super(handle);
        }

        public SGPromise<R> performClosure(T1 arg1) {
            return performClosureWithArgList(new Object[]{arg1});
        }
    }

    public static class SGPromiseClosure2<R, T1, T2> extends SGPromiseClosure<R> {
        public SGPromiseClosure2(PromiseHanle<R> handle) {
            super(handle);
        }

        public SGPromise<R> performClosure(T1 arg1, T2 arg2) {
            return performClosureWithArgList(new Object[]{arg1, arg2});
        }
    }

    public interface PromiseHanle<R> {
        SGPromise<R> onPromiseHanle(Object[] array);
    }

    /**
     * The bridge falls back to these types when a closure's declared type has no generics. The
     * default empty array accepts zero arguments, and for return closures index 0 must hold the
     * return type because the bridge skips it.
     */
    public static class SGArgMents {
        public Type[] argumentTypes = new Type[0];
    }

    public static class SGCallBack {
        public SGClosure success;
        public SGClosure1<SGError> fail;
    }

    public static class SGCallBack1<T> {
        public SGClosure1<T> success;
        public SGClosure1<SGError> fail;
    }

    /**
     * Purchase request made of identifiers plus one callback per stage: order creation, payment
     * and validation. The two-argument failure callbacks receive the entity involved and the
     * SGError.
     */
    public static class IAPPayParam {
        public String roleId;
        public String uid;
        public String productId;
        public String extras;
        public String channel;
        public SGClosure1<IAP.OrderEntity> onCreateOrderSuccess;
        public SGClosure1<IAP.OrderFailEntity> onCreateOrderFail;
        public SGClosure1<IAP.OrderValidateEntity> onOrderPaySuccess;
        public SGClosure2<IAP.OrderEntity, SGError> onOrderPayFail;
        public SGClosure1<IAP.OrderValidateEntity> onOrderValidateSuccess;
        public SGClosure2<IAP.OrderValidateEntity, SGError> onOrderValidateFail;
    }

    public static class IAPVerifyParam {
        public String roleId;
        public String uid;
        public IAP.OrderValidateEntity[] entities;
        public SGClosure1<IAP.OrderValidateEntity> onOrderValidateSuccess;
        public SGClosure2<IAP.OrderValidateEntity, SGError> onOrderValidateFail;
        public SGClosure1<IAP.OrderValidateEntity> onOrderPaySuccess;
        public SGClosure2<IAP.OrderEntity, SGError> onOrderPayFail;
    }

    /**
     * On success the callback gets the product array and a string array; on failure it gets only
     * an SGError.
     */
    public static class IAPUpdateParam {
        public String channel;
        public SGClosure2<IAP.Product[], String[]> onUpdateProductsSuccess;
        public SGClosure1<SGError> onUpdateProductsFail;
    }
}
