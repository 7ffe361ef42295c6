package com.quaviro.sled.util;

/**
 * Callback types passed around the app: ActionN take N arguments and return nothing, FuncN take N
 * arguments and return a value; the E/T variants may throw.
 */
public class Method {

	public interface Action {
		void invoke();
	}

	public interface ActionE {
		void invoke() throws Exception;
	}

	public interface ActionT {
		void invoke() throws Throwable;
	}

	public interface Action1<T> {
		void invoke(T p);
	}

	public interface Action1E<T> {
		void invoke(T p) throws Exception;
	}

	public interface Action2<T1, T2> {
		void invoke(T1 p1, T2 p2);
	}

	public interface Action3<T1, T2, T3> {
		void invoke(T1 p1, T2 p2, T3 p3);
	}

	public interface Func<R> {
		R invoke();
	}

	public interface FuncE<R> {
		R invoke() throws Exception;
	}

	public interface Func1<T, R> {
		R invoke(T p);
	}

	public interface Func1E<T, R> {
		R invoke(T p) throws Exception;
	}

	public interface Func2<T1, T2, R> {
		R invoke(T1 p1, T2 p2);
	}
}
