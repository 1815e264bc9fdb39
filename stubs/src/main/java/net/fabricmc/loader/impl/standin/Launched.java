package net.fabricmc.loader.impl.standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in for Fabric Loader: a started run. Runs code inside it: the class of the given name is loaded
 * through the transforming class loader (so it sees the game and the mod with the mixins applied) and its static
 * method is called; what the method throws reaches the caller unchanged. Not Fabric's code.
 */
public final class Launched {
    private final Side side;
    private final ClassLoader loader;

    Launched(Side side, ClassLoader loader) {
        this.side = side;
        this.loader = loader;
    }

    public Side side() {
        return side;
    }

    /** The transforming class loader of the game, the mods and Fabric API. */
    public ClassLoader loader() {
        return loader;
    }

    /** Calls the static method of the class of that name, loaded inside, with these arguments; gives its result. */
    public Object call(String className, String staticMethod, Object... args) {
        Method method = find(className, staticMethod, args);
        try {
            return method.invoke(null, args);
        } catch (InvocationTargetException e) {
            throw Launched.<RuntimeException>rethrow(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a static method without arguments of the class of the same name as the given one, loaded inside. */
    public void run(Class<?> sameNamedClass, String staticMethod) {
        call(sameNamedClass.getName(), staticMethod);
    }

    private Method find(String className, String name, Object[] args) {
        Class<?> type;
        try {
            type = Class.forName(className, true, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("No class " + className, e);
        }
        List<Method> found = new ArrayList<>();
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && Modifier.isStatic(method.getModifiers()) && accepts(method, args)) {
                found.add(method);
            }
        }
        if (found.size() != 1) {
            throw new IllegalArgumentException((found.isEmpty() ? "No" : "More than one") + " static method "
                    + className + "." + name + " takes " + args.length + " such arguments");
        }
        Method method = found.getFirst();
        method.setAccessible(true);
        return method;
    }

    private static boolean accepts(Method method, Object[] args) {
        Class<?>[] parameters = method.getParameterTypes();
        if (parameters.length != args.length) return false;
        for (int i = 0; i < args.length; i++) {
            Class<?> parameter = parameters[i];
            if (args[i] == null) {
                if (parameter.isPrimitive()) return false;
            } else if (!box(parameter).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) return type;
        return java.lang.invoke.MethodType.methodType(type).wrap().returnType();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
