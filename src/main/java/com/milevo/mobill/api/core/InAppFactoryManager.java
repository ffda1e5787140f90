/*
 * Chooses the purchase implementation for the configured market by reflection and wraps it for
 * internal use. The market supplies a factory class name, whose static getInstance method yields a
 * factory. The factory's product and that product's requester go into an InternalInAppPurchase.
 * Any failure is logged and turns into a null return.
 */
package com.milevo.mobill.api.core;

import com.milevo.mobill.api.exception.InAppExceptionType;
import com.milevo.mobill.api.exception.InAppRuntimeException;
import com.milevo.mobill.util.DebugLog;

import java.io.IOException;
import java.lang.reflect.Method;

import org.json.JSONException;

/**
 * The Class InAppFactoryManager.
 */
class InAppFactoryManager {

    /**
     * The Constant HANDLER_INSTANCE. 클래스의 인스턴스를 제공하는 매서드명
     */
    private static final String HANDLER_INSTANCE = "getInstance";

    static InternalInAppPurchase getInstance() {
        try {
            final String className = getClassPath(InAppConfiguration.inAppMarket);
            DebugLog.d("className: " + className);
            if (className == null) {
                // Thrown inside the try, so it is caught below and the caller also gets null
                // rather than the exception.
                throw new InAppRuntimeException(InAppExceptionType.UNSUPPORTED_MARKET);
            }
            @SuppressWarnings("unchecked")
            final
            Class<AbstractInAppHandlerFactory> clazz = (Class<AbstractInAppHandlerFactory>) Class.forName(className);
            final Method method = clazz.getMethod(HANDLER_INSTANCE);
            // invoke ignores its receiver argument for a static method, so passing clazz works
            // only when getInstance is static.
            final AbstractInAppHandlerFactory handlerFactory = (AbstractInAppHandlerFactory) method.invoke(clazz);
            final AbstractInAppPurchase instance = handlerFactory.createInstance();

            DebugLog.d("AbstractInAppHandlerFactory::className = %s, description = %s", className, instance);

            // 구매기능 전용 객체 반환
            final InternalInAppPurchase internalInstance = new InternalInAppPurchase(instance.getRequester());
            internalInstance.setInAppPurchase(instance);
            return internalInstance;
        } catch (final IOException e) {
            DebugLog.e(e);
        } catch (final JSONException e) {
            DebugLog.e(e);
        } catch (final Exception e) {
            DebugLog.e(e);
        }

        return null;

    }

    private static String getClassPath(final InAppMarket inAppMarket) throws IOException, JSONException {
        return inAppMarket.getClassName();
    }

}
