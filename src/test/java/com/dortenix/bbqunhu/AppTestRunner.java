/*
 * Extends RobolectricTestRunner only to change the class-loader configuration for each test
 * method: the default configuration is copied and the com.caucho package is left out.
 */
package com.dortenix.bbqunhu;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with Hessian's classes left to the class path's loader: Hessian looks its
 * serializers up along the whole class-loader chain, so it must stand in only one of them.
 */
public class AppTestRunner extends RobolectricTestRunner {

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// doNotAcquirePackage makes the sandbox loader delegate that package to its parent instead
		// of loading its own copy.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("com.caucho").build();
	}
}
