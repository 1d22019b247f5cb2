// Stand-in for WebLogic's interceptor chain (not WebLogic itself): the InvocationContext handed to
// each interceptor; the last proceed() calls the bean's method, or its own @PostConstruct methods.
package weblogic.standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.interceptor.InvocationContext;

final class Invocation implements InvocationContext {

	private final Object target;
	private final Method method;
	private Object[] parameters;
	/** Pairs of interceptor instance and its interceptor method, in the order they run. */
	private final List<Object[]> interceptors;
	/** The bean's own methods called at the end of the chain: its method, or its @PostConstruct methods. */
	private final List<Method> targetMethods;
	private final Map<String, Object> contextData = new HashMap<String, Object>();
	private int next;

	Invocation(Object target, Method method, Object[] parameters, List<Object[]> interceptors, List<Method> targetMethods) {
		this.target = target;
		this.method = method;
		this.parameters = parameters;
		this.interceptors = interceptors;
		this.targetMethods = targetMethods;
	}

	@Override
	public Object proceed() throws Exception {
		if (next < interceptors.size()) {
			Object[] interceptor = interceptors.get(next++);
			return call((Method) interceptor[1], interceptor[0], this);
		}
		Object result = null;
		for (Method targetMethod : targetMethods) {
			result = call(targetMethod, target, parameters);
		}
		return result;
	}

	static Object call(Method method, Object instance, Object... args) throws Exception {
		try {
			return method.invoke(instance, args);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof Error) {
				throw (Error) e.getCause();
			}
			throw (Exception) e.getCause();
		}
	}

	@Override
	public Object getTarget() {
		return target;
	}

	@Override
	public Method getMethod() {
		return method;
	}

	@Override
	public Object[] getParameters() {
		return parameters;
	}

	@Override
	public void setParameters(Object[] parameters) {
		this.parameters = parameters;
	}

	@Override
	public Map<String, Object> getContextData() {
		return contextData;
	}

	@Override
	public Object getTimer() {
		return null;
	}

	@Override
	public java.lang.reflect.Constructor<?> getConstructor() {
		return null;
	}
}
