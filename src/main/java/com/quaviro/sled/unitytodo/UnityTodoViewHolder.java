/*
 * Binds one UnityTodoModel to a row inflated from the unity_done_view_holder layout, showing
 * title, creator name, formatted creation time, a degree badge and source. Row clicks go to
 * handleBaseClick in the base holder, and any throwable it raises is caught and printed rather
 * than passed on. setModel resets every field it touches, so a recycled holder shows nothing left
 * over from its previous model.
 */
package com.quaviro.sled.unitytodo;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaviro.sled.common.R;
import com.quaviro.sled.model.UnityTodoModel;
import com.quaviro.sled.util.DateUtil;
import com.quaviro.sled.util.UITools;

public class UnityTodoViewHolder extends BaseUnityTodoViewHolder{
    protected Context context;
    protected TextView titleView;
    protected TextView nameView;
    protected TextView dateView;
    protected TextView mDegreeView;
    protected TextView mFromView;

    public UnityTodoViewHolder(Context context){
        // Inflating with a null parent leaves the row without layout params, which initialize then
        // supplies.
        this(LayoutInflater.from(context).inflate(R.layout.unity_done_view_holder, null));
    }

    public UnityTodoViewHolder(View itemView) {
        super(itemView);
        context = itemView.getContext();
        initialize();
    }

    protected void initialize(){
        // Full width and wrap-content height are set only when the row has no params yet.
        if(itemView.getLayoutParams() == null){
            itemView.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
        }
        titleView = itemView.findViewById(R.id.title_view);
        nameView = (TextView)itemView.findViewById(R.id.name_view);
        dateView = itemView.findViewById(R.id.date_view);
        mDegreeView = (TextView) itemView.findViewById(R.id.urgency_degree_view);
        mFromView = (TextView) itemView.findViewById(R.id.from_name_view);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // handleBaseClick may throw any Throwable; catching it here keeps it from
                    // escaping the click callback.
                    handleBaseClick();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public UnityTodoModel getModel() {
        return model;
    }

    @Override
    public void setModel(UnityTodoModel model) {
        // The model is also stored in this class's field after the base holder receives it.
        super.setModel(model);
        this.model = model;
        this.titleView.setText(model.getTitle());
        if(!TextUtils.isEmpty(model.getCreatorName())){
            nameView.setText(model.getCreatorName() + "  ");
        }else{
            // A missing name clears the text, so a recycled row does not keep the previous
            // creator.
            nameView.setText(null);
        }
        dateView.setText(DateUtil.displayTimeNew(model.getCreatedTime()));
        //显示紧急程度
        mDegreeView.setVisibility(View.VISIBLE);
        if (model.getDegree() == 0) {
            mDegreeView.setText(UITools.getLocaleTextResource(R.string.general));
            mDegreeView.setBackgroundResource(R.drawable.general_degree_bg);
        } else if (model.getDegree() == 1) {
            mDegreeView.setText(UITools.getLocaleTextResource(R.string.urgency));
            mDegreeView.setBackgroundResource(R.drawable.urgency_degree_bg);
        } else if (model.getDegree() == 2) {
            mDegreeView.setText(UITools.getLocaleTextResource(R.string.super_urgent));
            mDegreeView.setBackgroundResource(R.drawable.super_urgency_degree_bg);
        } else {
            // Any degree other than 0, 1 or 2 hides the badge.
            mDegreeView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(model.getSource())) {
            mFromView.setText(model.getSource() + "  ");
        } else {
            mFromView.setText(null);
        }
    }
}
