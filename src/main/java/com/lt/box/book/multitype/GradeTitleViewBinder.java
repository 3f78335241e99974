/*
 * Renders plain String entries of a multitype list as title rows: the holder caches the tv view of
 * item_grade_title, and each bind only writes the string into it.
 */
package com.lt.box.book.multitype;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lt.box.R;

import me.drakeet.multitype.ItemViewBinder;

public class GradeTitleViewBinder extends ItemViewBinder<String ,GradeTitleViewBinder.ViewHolder>{

    private Activity mActivity;

    public GradeTitleViewBinder(Activity activity){
        mActivity=activity;
    }

    @Override
    protected ViewHolder onCreateViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        // attachToRoot false leaves adding the view to RecyclerView, while the parent still
        // supplies the layout params.
        View view =layoutInflater.inflate(R.layout.item_grade_title,viewGroup,false);
        return new ViewHolder(view);
    }

    @Override
    protected void onBindViewHolder(ViewHolder viewHolder, String title) {
        viewHolder.tv.setText(title);
    }

    class ViewHolder extends RecyclerView.ViewHolder{
        public TextView tv;
        ViewHolder(View view) {
            super(view);
            tv=view.findViewById(R.id.tv);
        }
    }
}
