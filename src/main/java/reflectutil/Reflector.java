package reflectutil;

import android.text.TextUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflect util class.
 */
public class Reflector {
    private Class clazz;
    private Constructor constructor;
    private Method method;
    private Object instance;

    private Reflector(String className) throws ClassNotFoundException {
        if (TextUtils.isEmpty(className)) {
            Logger.error("Reflect", "className is invalid");
            return;
        }
        ClassLoader classLoader = className.getClass().getClassLoader();
        if (null != classLoader) {
            clazz = classLoader.loadClass(className);
        }
    }

    /**
     * An empty className or a null loader leaves clazz null instead of throwing. Later calls on
     * this object then only log.
     */
    private Reflector(String className, ClassLoader classLoader) throws ClassNotFoundException {
        if (TextUtils.isEmpty(className)) {
            Logger.error("Reflect", "className is invalid");
            return;
        }
        if (classLoader == null) {
            Logger.error("Reflect", "classLoader is null");
            return;
        }
        clazz = classLoader.loadClass(className);
    }

    /**
     * find method
     *
     * @param name           method name
     * @param parameterTypes param of method
     * @return this object
     * @throws NoSuchMethodException
     */
    public Reflector findMethod(String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        // Declared lookup covers private methods of clazz itself, and setAccessible lets them be
        // called. A method clazz does not declare leaves method null for the public lookup below,
        // which also finds inherited ones.
        if (clazz != null) {
            try {
                method = clazz.getDeclaredMethod(name, parameterTypes);
            } catch (NoSuchMethodException e) {
                method = null;
            }
        }
        if (method != null) {
            method.setAccessible(true);
        } else if (clazz != null) {
            method = clazz.getMethod(name, parameterTypes);
        } else {
            Logger.error("Reflect", "mMethod and mClass are null");
        }
        return this;
    }

    /**
     * find constructor
     *
     * @param parameterTypes param of method
     * @return this object
     * @throws NoSuchMethodException
     */
    public Reflector findConstructor(Class<?>... parameterTypes) throws NoSuchMethodException {
        // Declared constructors include non-public ones, and setAccessible lets them be called.
        if (clazz != null) {
            constructor = clazz.getDeclaredConstructor(parameterTypes);
        }
        if (constructor != null) {
            constructor.setAccessible(true);
        }
        return this;
    }

    /**
     * create new instance
     *
     * @param args args
     * @return this object
     * @throws IllegalAccessException
     * @throws InstantiationException
     * @throws InvocationTargetException
     */
    public Reflector newInstance(Object... args) throws IllegalAccessException,
            InstantiationException, NoSuchMethodException,
            InvocationTargetException {
        // A Reflector holds at most one instance. Repeated calls keep the first one and ignore new
        // args.
        if (instance != null) {
            Logger.info("Reflect", "mObject has created");
            return this;
        }
        if (args == null) {
            Logger.error("Reflect", "args is null");
            return this;
        }
        // With no arguments, the no-arg declared constructor is used, replacing whatever
        // findConstructor selected.
        if (args.length != 0 && constructor != null) {
            instance = constructor.newInstance(args);
        } else {
            if (clazz == null) {
                Logger.error("Reflect", "mClass is null");
                return this;
            }
            constructor = clazz.getDeclaredConstructor();
            if (constructor == null) {
                Logger.error("Reflect", "mConstructor is null");
                return this;
            }
            constructor.setAccessible(true);
            instance = constructor.newInstance();
        }
        return this;
    }

    /**
     * invoke method
     *
     * @param args args of method
     * @return value of method
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    public Object invoke(Object... args) throws IllegalAccessException, InvocationTargetException {
        // A placeholder Object comes back instead of null, so checks such as instanceof String
        // fail.
        if (method == null) {
            Logger.error("Reflect", "mMethod is null");
            return new Object();
        }
        // instance is null until newInstance succeeds, so only static methods can be called before
        // that.
        return method.invoke(instance, args);
    }

    public static class ReflectorFactory {

        /**
         * create Reflector by className
         *
         * @param className class name
         * @return Reflector
         * @throws ClassNotFoundException
         */
        public static Reflector createForName(String className) throws ClassNotFoundException {
            return new Reflector(className);
        }

        /**
         * create Reflector by className and classLoader
         *
         * @param className   class name
         * @param classLoader classloader
         * @return Reflector
         * @throws ClassNotFoundException
         */
        public static Reflector createWithLoader(String className, ClassLoader classLoader) throws ClassNotFoundException {
            return new Reflector(className, classLoader);
        }
    }
}
