/*
 * Resolves dotted paths of field reads and method calls against an object, so that a value can be
 * read, or a field written, at the end of the path. Each segment is looked up on the runtime class
 * of the current object, and the result becomes the next object. Lookups go through Cache, which
 * searches declared members from the class up through its superclasses, makes hits accessible, and
 * stores them in static per-class maps. A lookup that finds nothing is stored as null, which reads
 * as a miss, so the search runs again on the next call.
 */
package com.quaviro.sled.reflect;

import com.quaviro.sled.util.Method.Func1;
import com.quaviro.sled.util.Util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Reflector
{
	/**
	 * Swallows the listed checked exceptions and returns null. Runtime exceptions such as a
	 * NullPointerException from a null link in the path still propagate.
	 */
	public static Object get(Object obj, String szFieldName)
	{
		Object objRet = null;
		try
		{
			objRet = tryGet(obj, szFieldName);
		}
		catch(IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch(IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch(InvocationTargetException e)
		{
			e.printStackTrace();
		}
		catch(NoSuchFieldException e)
		{
			e.printStackTrace();
		}
		catch(NoSuchMethodException e)
		{
			e.printStackTrace();
		}
		return objRet;
	}

	public static Object tryGet(Object obj, String szFieldName) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException,
																																	NoSuchFieldException, NoSuchMethodException
	{
		return tryGet(obj, szFieldName, null, null);
	}
	
	/**
	 * Example: "getView({0}).mText" with objs {5} and clzs {int.class} calls getView(int) with 5,
	 * then reads mText from the result. Because the path is split on dots, arguments cannot
	 * contain dots.
	 */
	public static Object tryGet(Object obj, String szFieldName, Object[] objs, Class<?>[] clzs) throws IllegalArgumentException, IllegalAccessException,
		InvocationTargetException, NoSuchFieldException, NoSuchMethodException
	{
        //方法参数写作{n}，n为objs与clzs的下标
        Pattern p = Pattern.compile("(?<=\\{)\\d+(?=\\})");
		for(String sname : szFieldName.split("\\."))
		{
            Class<?> cls = obj.getClass();
            String methodName = sname;
            int bracket = sname.indexOf('(');
            //无括号为字段名，否则为方法名
            if(bracket == -1)
            {
				Field field = Cache.getField(cls, methodName);
				obj = field.get(obj);
            }
            else
            {
				methodName = sname.substring(0, bracket);
            	ArrayList<Object> methodParas = new ArrayList<>();
            	ArrayList<Class<?>> paraClasses = new ArrayList<>();
				// Only digits enclosed in braces are taken as indices, so "f()" and "f(x)" both
				// look up a parameterless f.
				Matcher m = p.matcher(sname);
				while(m.find())
				{
					int index = Integer.parseInt(m.group());
					methodParas.add(objs[index]);
					paraClasses.add(clzs[index]);
				}
				int iParamsCount = methodParas.size();
				Class<?>[] aoClasses = new Class<?>[iParamsCount];
				paraClasses.toArray(aoClasses);
				// Matching is exact on the given classes, so an int parameter must be passed as
				// int.class, not Integer.class.
				Method method = Cache.getMethod(cls, methodName, new ClassesMatcher(aoClasses));
				if(method == null)throw new NoSuchMethodException(methodName);
				obj = method.invoke(obj, methodParas.toArray());
            }
		}
		return obj;
	}
	
	/**
	 * The prefix is resolved with get, which passes no argument arrays. Every Throwable is printed
	 * and swallowed, so a failed set leaves no trace for the caller.
	 */
	public static void set(Object targetObj, Object passObj, String szFieldName)
	{
		try
		{
			int iIndex = szFieldName.lastIndexOf(".");
			if(iIndex != -1)
			{
				String szNewField = szFieldName.substring(0, iIndex);
				targetObj = get(targetObj, szNewField);
				szFieldName = szFieldName.substring(iIndex + 1);
			}
			
			Field field = Cache.getField(targetObj.getClass(), szFieldName);
			field.set(targetObj, passObj);
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Same split as the other set, but the prefix may contain {n} arguments and all exceptions
	 * reach the caller.
	 */
	public static void set(Object targetObj, Object passObj, String szFieldName, Object[] objs, Class<?>[] clzs) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException,
			NoSuchFieldException, InvocationTargetException
	{
		int iIndex = szFieldName.lastIndexOf(".");
		if(iIndex != -1)
		{
			String szNewField = szFieldName.substring(0, iIndex);
			targetObj = tryGet(targetObj, szNewField, objs, clzs);
			szFieldName = szFieldName.substring(iIndex + 1);
		}

		Field field = Cache.getField(targetObj.getClass(), szFieldName);
		field.set(targetObj, passObj);
	}
	
	/**
	 * Matches on the fully qualified name and checks the class itself as well as its interfaces
	 * and superclasses. For example, isInterface(ArrayList.class, "java.util.AbstractList") is
	 * true even though that is a class.
	 */
	public static boolean isInterface(Class<?> c, String szInterface)
	{
		Class<?>[] face = c.getInterfaces();
	    if(c.getName().equals(szInterface))
	    {
	        return true;
	    }
	    else
	    {
	        for(int i = 0, j = face.length; i < j; i++)
	        {
	            if(isInterface(face[i], szInterface))
	            {
	                return true;
	            }
	        }
	  
	        if(c.getSuperclass()!= null)return isInterface(c.getSuperclass(), szInterface);
	        return false;
	    }	    
	}
	
	/**
	 * It tests only for null, so Object.class passes as well.
	 */
	public static Func1<Class<?>, Boolean> judgeNotObjectClass = new Func1<Class<?>, Boolean>(){
        @Override
        public Boolean invoke(Class<?> arg)
        {
            return arg != null;
        }};
	
	public static class Cache
	{
		private static HashMap<Type, HashMap<String, Field>> fieldMap = new HashMap<Type, HashMap<String, Field>>();
        private static HashMap<Type, HashMap<String, HashMap<ClassesMatcher, Method>>> methodMap = new HashMap<Type, HashMap<String,HashMap<ClassesMatcher,Method>>>();
        private static HashMap<Type, List<Field>> fieldsMap = new HashMap<Type, List<Field>>();
        private static HashMap<Type, List<Method>> methodsMap = new HashMap<Type, List<Method>>();
		
        /**
         * Example: looking up "mText" on a subclass that does not declare it searches the
         * subclass, then its parent. If no class declares it, null is stored and
         * NoSuchFieldException is thrown, with no message.
         */
        public static Field getField(Class<?> cls, String name) throws NoSuchFieldException
        {
        	 HashMap<String, Field> hMap = fieldMap.get(cls);
        	 if(hMap == null) 
        	 {
        		 hMap = new HashMap<String, Field>();
        		 fieldMap.put(cls, hMap);
        	 }
        	 Field field = hMap.get(name);
        	 if(field == null)
        	 {
    			ErgodicSuperField ergodicSuperField = new ErgodicSuperField(name);
                Util.incursive(cls, judgeNotObjectClass, ergodicSuperField);
                field = ergodicSuperField.field;
                hMap.put(name, field);
        	 }
        	 if(field == null)throw new NoSuchFieldException();
        	 return field;
        }
        
        /**
         * Unlike getField, this returns null when no method matches; tryGet turns that null into
         * NoSuchMethodException.
         */
        public static Method getMethod(Class<?> cls, String name, ClassesMatcher classesMatcher)
        {
        	HashMap<String, HashMap<ClassesMatcher, Method>> nameMap = methodMap.get(cls);
        	if(nameMap == null)
        	{
        		nameMap = new HashMap<String, HashMap<ClassesMatcher, Method>>();
        		methodMap.put(cls, nameMap);
        	}
        	HashMap<ClassesMatcher, Method> matcherMap = nameMap.get(name);
        	if(matcherMap == null)
        	{
        		matcherMap = new HashMap<ClassesMatcher, Method>();
        		nameMap.put(name, matcherMap);
        	}
        	Method method = matcherMap.get(classesMatcher);
        	if(method == null)
        	{
        		ErgodicSuperMethod ergodicSuperMethod = new ErgodicSuperMethod(name, classesMatcher.classes);
        		Util.incursive(cls, judgeNotObjectClass, ergodicSuperMethod);
        		method = ergodicSuperMethod.method;
        		matcherMap.put(classesMatcher, method);
        	}
            return method;
        }
        
        /**
         * Lists the declared fields of cls and then of each superclass, subclass first. The list
         * includes private and static fields, and a shadowed name appears once per declaring
         * class.
         */
        public static List<Field> getFieldList(final Class<?> cls)
        {
        	List<Field> fieldList = fieldsMap.get(cls);
        	if(fieldList == null)
        	{
        		final List<Field> tmpFieldList = new ArrayList<Field>();
        		fieldList = tmpFieldList;
        		Util.incursive(cls, judgeNotObjectClass, new Func1<Class<?>, Class<?>>(){
					@Override
					public Class<?> invoke(Class<?> clazz)
					{
						Field[] fields = clazz.getDeclaredFields();
						for(int i = 0; i < fields.length; i++)
						{
							tmpFieldList.add(fields[i]);
						}
						return clazz.getSuperclass();
					}
				});
        		fieldsMap.put(cls, fieldList);
        	}
        	return fieldList;
        }
        
        public static List<Method> getMethodList(final Class<?> cls)
        {
        	List<Method> methodList = methodsMap.get(cls);
        	if(methodList == null)
        	{
        		final List<Method> tmpMethodList = new ArrayList<Method>();
        		methodList = tmpMethodList;
        		Util.incursive(cls, judgeNotObjectClass, new Func1<Class<?>, Class<?>>(){
					@Override
					public Class<?> invoke(Class<?> clazz)
					{
						Method[] methods = clazz.getDeclaredMethods();
						for(int i = 0; i < methods.length; i++)
						{
							tmpMethodList.add(methods[i]);
						}
						return clazz.getSuperclass();
					}
				});
        		methodsMap.put(cls, methodList);
        	}
        	return methodList;
        }

		/**
		 * Step for the superclass walk. It returns null to stop once a method is found and made
		 * accessible, or the superclass to keep climbing.
		 */
		public static class ErgodicSuperMethod implements Func1<Class<?>, Class<?>>
		{
			public Method method;
			public String name;
			public Class<?>[] methodClasses;
			
			public ErgodicSuperMethod(String name, Class<?>[] methodClasses)
			{
				this.name = name;
				this.methodClasses = methodClasses;
			}
			@Override
			public Class<?> invoke(Class<?> clazz)
			{
	            try {
	                method = clazz.getDeclaredMethod(name, methodClasses);
	                method.setAccessible(true);
	                return  null;
	            }
	            catch (SecurityException e)
	            {
	                return clazz.getSuperclass();
	            }
	            catch (NoSuchMethodException e)
	            {
	                return clazz.getSuperclass();
	            }
			}
		}

		/**
		 * Same climb as ErgodicSuperMethod, but only NoSuchFieldException is caught, so a
		 * SecurityException propagates out of getField.
		 */
		public static class ErgodicSuperField implements Func1<Class<?>, Class<?>>
		{
			public Field field;
			public String name;
			
			public ErgodicSuperField(String szFieldName)
			{
				this.name = szFieldName;
			}
			@Override
			public Class<?> invoke(Class<?> clazz)
			{
				try
				{
					this.field = clazz.getDeclaredField(name);
					this.field.setAccessible(true);
					return null;
				}
				catch (NoSuchFieldException e)
				{
					return clazz.getSuperclass();
				}
			}
		}
	}
}
