package so.kernel.core;

import java.util.concurrent.Callable;

import so.util.ClassUtil;
import so.util.concurrent.LazyInit;

/**
 * This class is the factory of {@link DataVar} and {@link DataFieldVar}
 * instances. The implementation is looked up through {@link ClassUtil} under
 * the key so.kernel.core.data.factory.impl; if none is found,
 * {@code DataVarFactoryImpl.DEFAULT} is used.
 *
 */
public final class DataVarFactory {

    /**
     * The single factory is created lazily on first use, not when the class loads.
     */
    private static final LazyInit<DataVarFactory> instance = new LazyInit<>(new Callable<DataVarFactory>() {
        @Override
        public DataVarFactory call() {
            return new DataVarFactory();
        }
    });
    private final DataVarFactoryImpl impl;

    private DataVarFactory() {
        impl = createFactory();
    }

    /**
     * Falls back to DataVarFactoryImpl.DEFAULT when ClassUtil.create returns null.
     */
    private DataVarFactoryImpl createFactory() {

        DataVarFactoryImpl rval = (DataVarFactoryImpl) ClassUtil.create(
                "so.kernel.core.data.factory.impl",
                DataVarFactoryImpl.class, "", DataVarFactory.class.getName());
        if (null == rval) {
            rval = DataVarFactoryImpl.DEFAULT;
        }
        return rval;
    }

    private static DataVarFactory getInstance() {
        return instance.getValue();
    }

    static DataVar createDataVar(Data group) {
        return getInstance().impl.implCreateDataVar(group);
    }

    static DataFieldVar createDataFieldVar(DataField group) {
        return getInstance().impl.implCreateDataFieldVar(group);
    }
}
