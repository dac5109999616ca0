/*
 * Guice calls hear for each type it encounters. The listener walks that type and its superclasses
 * and registers a members injector for every InjectLogger field. After injection, the injector
 * sets that field to an SLF4J logger.
 */
package almerix.lib.namefeed.util;

import com.google.inject.MembersInjector;
import com.google.inject.TypeLiteral;
import com.google.inject.spi.TypeEncounter;
import com.google.inject.spi.TypeListener;

import java.lang.reflect.Field;

import org.slf4j.LoggerFactory;

/**
 * Sets every field annotated with {@link InjectLogger}, in the type and its superclasses, to the
 * logger of the class that declares it.
 */
public class Log4JTypeListener implements TypeListener {

    @Override
    public <I> void hear(TypeLiteral<I> type, TypeEncounter<I> encounter) {
        // getDeclaredFields returns only a class's own fields, so walking up to null is what
        // covers inherited ones.
        for (Class<?> clazz = type.getRawType(); clazz != null; clazz = clazz.getSuperclass()) {
            for (Field field : clazz.getDeclaredFields()) {
                if (field.isAnnotationPresent(InjectLogger.class)) {
                    field.setAccessible(true);
                    encounter.register((MembersInjector<I>) instance -> {
                        try {
                            // The logger is named after the declaring class, not the runtime
                            // class.
                            field.set(instance, LoggerFactory.getLogger(field.getDeclaringClass()));
                        } catch (IllegalAccessException e) {
                            throw new RuntimeException(e);
                        }
                    });
                }
            }
        }
    }
}
