/*
 * Stand-in for the server API's PersistentDataType (org.bukkit.persistence.PersistentDataType);
 * not part of the plug-in. How a value is stored in a persistent data container: its stored
 * (primitive) class, its class for the caller, and the conversion between them. The primitive
 * types the plug-in uses are here.
 */
package org.bukkit.persistence;

/**
 * A type of value in a persistent data container.
 *
 * @param <P> the stored class
 * @param <C> the class callers see
 */
public interface PersistentDataType<P, C> {

    /** A byte. */
    PersistentDataType<Byte, Byte> BYTE = new PrimitivePersistentDataType<>(Byte.class);
    /** An int. */
    PersistentDataType<Integer, Integer> INTEGER = new PrimitivePersistentDataType<>(Integer.class);
    /** A long. */
    PersistentDataType<Long, Long> LONG = new PrimitivePersistentDataType<>(Long.class);
    /** A double. */
    PersistentDataType<Double, Double> DOUBLE = new PrimitivePersistentDataType<>(Double.class);
    /** A string. */
    PersistentDataType<String, String> STRING = new PrimitivePersistentDataType<>(String.class);

    /** The stored class. */
    Class<P> getPrimitiveType();

    /** The class callers see. */
    Class<C> getComplexType();

    /** The stored form of a value. */
    P toPrimitive(C complex, PersistentDataAdapterContext context);

    /** The value of a stored form. */
    C fromPrimitive(P primitive, PersistentDataAdapterContext context);

    /**
     * A type that stores values as they are.
     *
     * @param <P> the stored class, which callers see as well
     */
    class PrimitivePersistentDataType<P> implements PersistentDataType<P, P> {

        private final Class<P> primitiveType;

        PrimitivePersistentDataType(Class<P> primitiveType) {
            this.primitiveType = primitiveType;
        }

        @Override
        public Class<P> getPrimitiveType() {
            return primitiveType;
        }

        @Override
        public Class<P> getComplexType() {
            return primitiveType;
        }

        @Override
        public P toPrimitive(P complex, PersistentDataAdapterContext context) {
            return complex;
        }

        @Override
        public P fromPrimitive(P primitive, PersistentDataAdapterContext context) {
            return primitive;
        }
    }
}
