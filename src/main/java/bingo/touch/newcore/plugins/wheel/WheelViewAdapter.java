package bingo.touch.newcore.plugins.wheel;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * 定义wheelview的适配器接口
 */
public interface WheelViewAdapter {

	/**
	 * 元素的总数
	 */
	public abstract int getItemsCount();

	/**
	 * 指定索引的元素视图
	 * @param index
	 *          - 元素的位置索引[ 0, getItemsCount() - 1]
	 * @param cachedView
	 *          - 对象视图或null
	 * @param parent
	 *          - 当前视图的形式
	 * @return 元素索引的视图
	 */
	public abstract View getItem(int index, View cachedView, ViewGroup parent);

	/**
	 * 空元素的视图允许适合循环滚动列表
	 * @param cachedView
	 *          - 对象视图或null
	 * @param parent
	 *          - 当前的父类被形式
	 * @return 空元素视图或null
	 */
	public abstract View getEmptyItem(View cachedView, ViewGroup parent);

	/**
	 * 注册数据集观察者
	 * @param observer
	 *          - 数据集对象
	 */
	public abstract void registerDataSetObserver(DataSetObserver observer);

	/**
	 * 未注册的数据集观察者
	 * @param observer
	 *          - 数据集对象
	 */
	public abstract void unregisterDataSetObserver(DataSetObserver observer);
}
