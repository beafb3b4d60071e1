/*
 * Reflection helpers: reading a generic superclass's type argument, reducing any
 * java.lang.reflect.Type to a Class, creating an instance through the no-argument constructor, and
 * reading or writing a field found by name up the class chain. getField and setField locate the
 * field through field(), which also makes it accessible. Except for getActualType, failures are
 * logged and turned into null or a no-op instead of being thrown.
 */
package com.ixvoro.android.kit.core;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;

public class ReflectKit extends BestKit {

    ReflectKit() {
        super();
    }

    /**
     * 返回 参数类型
     *
     * @param subclass 带泛型父类的类
     * @param number     参数索引 {@link TypeVariable}
     */
    public Type getActualType(Class<?> subclass, int number) {

        // For class Foo extends Bar<String>,
        // getActualType(Foo.class, 0) returns String.
        Type superclass = subclass.getGenericSuperclass();

        // A plain Class superclass means the subclass extends a non-generic type, so there are no
        // type arguments to read; this case throws instead of returning null.
        if (superclass instanceof Class) {
            throw new IllegalArgumentException("Internal error: constructed without actual type information");
        }

        // number indexes getActualTypeArguments, so an index past the argument count throws
        // ArrayIndexOutOfBoundsException. Null comes back only when getGenericSuperclass gives
        // null, as for Object or an interface.
        return superclass instanceof ParameterizedType ? ((ParameterizedType) (superclass)).getActualTypeArguments()[number] : null;
    }

    /**
     * 返回 {@link Type}的raw类型
     */
    @SuppressWarnings("unchecked")
    public Class<?> getRawType(Type type) {

        if (type instanceof Class) { return (Class<? super Object>) type; } // Type 是 Class<?>

        if (type instanceof ParameterizedType) {  // Type 是 Class<?>?
            return (Class<? super Object>) ((ParameterizedType) type).getRawType();
        }

        if (type instanceof GenericArrayType) { // Type 是 Class<?>[]
            // For List<String>[] the component reduces to List, and the class of an empty List
            // array is List[].class.
            return (Class<? super Object>) Array.newInstance((getRawType(((GenericArrayType) type).getGenericComponentType())), 0).getClass();
        }

        // type 是 T, 返回 Object
        if (type instanceof TypeVariable) { return Object.class; }

        // Uses the first upper bound: ? extends Number gives Number, while ? and ? super Integer
        // both give Object.
        if (type instanceof WildcardType) { return getRawType(((WildcardType) type).getUpperBounds()[0]); }

        // Any other Type implementation is not recognised and gives null.
        return null;
    }

    /**
     * Returns a instance if Type is {@link Class<?>}
     */
    public Object newInstance(Type type) {
        try {
            Class<?> raw = getRawType(type);
            if (raw != null) {
                // Class.newInstance needs a reachable no-argument constructor; a TypeVariable
                // yields a plain Object.
                return raw.newInstance();
            }
        } catch (Throwable o) {
            log(o);
        }
        return null;
    }

    /**
     * 返回 对象中的属性
     */
    public Field field(Object object, String name) {

        Class<?> source = object.getClass();

        Field field = null;
        // Searches upward from the object's runtime class, so a name declared in both a subclass
        // and its superclass resolves to the subclass field. getDeclaredField throws
        // NoSuchFieldException on a miss, which is logged at each level before moving up. The
        // result is null when no class up to Object declares the name. object must be non-null
        // here; setField and getField check that first.
        while (field == null && source != null) {
            try {
                field = source.getDeclaredField(name);
                if (field != null) {
                    // setAccessible lets private and protected fields be read and written.
                    field.setAccessible(true);
                }
            } catch (Throwable o) {
                log(o);
            }

            if (field == null) {
                source = source.getSuperclass();
            }
        }
        return field;
    }

    /**
     * 为对象的属性设置值
     */
    public void setField(Object object, String name, Object value) {

        if (object == null || isEmpty(name)) { return; }

        // 获取成员属性
        Field field = field(object, name);

        if (field != null) {
            try {
                // For primitive fields the value is unboxed; a value of the wrong type raises
                // IllegalArgumentException, which is logged.
                field.set(object, value);
            } catch (Throwable o) {
                log(o);
            }
        } else {
            log("" + name + " is not found in " + object.getClass().getName());
        }
    }

    /**
     * 获取对象的属性值
     */
    public Object getField(Object object, String name) {

        if (object == null || isEmpty(name)) { return null; }

        // 获取成员属性
        Field field = field(object, name);

        if (field != null) {
            try {
                // Values of primitive fields come back boxed.
                return field.get(object);
            } catch (Throwable o) {
                log(o);
            }
        } else {
            log("" + name + " is not found in " + object.getClass().getName());
        }

        return null;
    }
}
