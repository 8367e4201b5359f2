/*
 * Backs the picture grid with a list of ImageViews that the caller keeps and shares. Each
 * position's view is the list's own ImageView, returned as is, so convertView is never reused.
 * Changes to the list appear once notifyDataSetChanged is called.
 */
package cn.calvolia.app.syncsend.view.adapter.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

/**
 * 图片九宫格适配器:每格就是列表里的那个 ImageView,点击时才能读到添加格的 tag
 */
public class GridViewAdapter extends BaseAdapter {
    Context context;
    List<ImageView> list;

    public GridViewAdapter(Context context, List<ImageView> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Returning the stored view rather than a recycled one keeps each cell's tag and image
        // tied to its position.
        return list.get(position);
    }
}
