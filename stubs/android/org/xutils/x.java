/*
 * Stand-in for xUtils' entry class x: keeps the application (x.Ext.init) and injects views and
 * click handlers marked with @ViewInject / @Event (x.view().inject).
 */
package org.xutils;

import android.app.Activity;
import android.view.View;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public final class x {
    private static final ViewInjector INJECTOR = new ViewInjector();

    private x() {
    }

    public static ViewInjector view() {
        return INJECTOR;
    }

    public static class Ext {
        private static android.app.Application app;

        public static void init(android.app.Application application) {
            app = application;
        }
    }

    /** Finds views by id and binds them to the handler's annotated fields and methods. */
    public static class ViewInjector {
        private interface Finder {
            View find(int id);
        }

        public void inject(final Activity activity) {
            if (activity == null)
                return;
            inject(activity, new Finder() {
                @Override
                public View find(int id) {
                    return activity.findViewById(id);
                }
            });
        }

        public void inject(Object handler, final View root) {
            if (handler == null || root == null)
                return;
            inject(handler, new Finder() {
                @Override
                public View find(int id) {
                    return root.findViewById(id);
                }
            });
        }

        private void inject(Object handler, Finder finder) {
            // Superclasses first, so a subclass binding of the same id wins.
            List<Class<?>> classes = new ArrayList<Class<?>>();
            for (Class<?> c = handler.getClass(); c != null && !isFrameworkClass(c); c = c.getSuperclass())
                classes.add(0, c);
            for (Class<?> c : classes) {
                injectFields(handler, c, finder);
                bindEvents(handler, c, finder);
            }
        }

        private static boolean isFrameworkClass(Class<?> c) {
            String name = c.getName();
            return name.startsWith("android.") || name.startsWith("androidx.")
                    || name.startsWith("java.") || name.startsWith("javax.");
        }

        private static void injectFields(Object handler, Class<?> c, Finder finder) {
            for (Field field : c.getDeclaredFields()) {
                ViewInject inject = field.getAnnotation(ViewInject.class);
                if (inject == null || Modifier.isStatic(field.getModifiers()))
                    continue;
                View view = finder.find(inject.value());
                if (view == null || !field.getType().isInstance(view))
                    continue;
                try {
                    field.setAccessible(true);
                    field.set(handler, view);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        private static void bindEvents(final Object handler, Class<?> c, Finder finder) {
            for (final Method method : c.getDeclaredMethods()) {
                Event event = method.getAnnotation(Event.class);
                if (event == null)
                    continue;
                method.setAccessible(true);
                for (int id : event.value()) {
                    View view = finder.find(id);
                    if (view == null)
                        continue;
                    // Every @Event binding becomes an OnClickListener in this stub, while xUtils'
                    // @Event can bind other listener types through its type attribute, which the
                    // stub's Event annotation does not declare.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            invoke(handler, method, v);
                        }
                    });
                }
            }
        }

        private static void invoke(Object handler, Method method, View v) {
            try {
                if (method.getParameterTypes().length == 0)
                    method.invoke(handler);
                else
                    method.invoke(handler, v);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException)
                    throw (RuntimeException) cause;
                if (cause instanceof Error)
                    throw (Error) cause;
                throw new RuntimeException(cause);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
