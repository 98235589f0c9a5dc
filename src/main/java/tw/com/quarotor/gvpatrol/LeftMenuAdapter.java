/*
 * Turns a list of LeftMenuItem entries, each an icon resource id and an HTML title, into rows of
 * the left navigation menu. Recycled rows are reused through a view holder kept in each row's tag.
 * The L_MENU_ITEM_ constants name entries, as passed to MainActivity.selectMenuItem by the
 * fragments.
 */
package tw.com.quarotor.gvpatrol;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class LeftMenuAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<LeftMenuItem> mLeftMenuItems;

    public LeftMenuAdapter(Context context, List<LeftMenuItem> leftMenuItems) {
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLeftMenuItems = leftMenuItems;
    }

    @Override
    public int getCount() {
        return mLeftMenuItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mLeftMenuItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LeftMenuViewHolder holder;
        // Inflates only when no recycled row is offered, and caches the holder in the tag, so
        // findViewById is not run on every bind.
        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.left_menu_item_layout, parent, false);
            holder = new LeftMenuViewHolder();
            holder.icon = convertView.findViewById(R.id.icon);
            holder.title = convertView.findViewById(R.id.title);
            convertView.setTag(holder);
        } else {
            holder = (LeftMenuViewHolder)convertView.getTag();
        }
        LeftMenuItem item = mLeftMenuItems.get(position);
        holder.icon.setImageResource(item.getIcon());
        // The title is parsed as HTML, so tags in it render as styling and a literal '<' must be
        // escaped.
        holder.title.setText(Html.fromHtml(item.getTitle()));
        return convertView;
    }

    public static class LeftMenuItem {
        public static final int L_MENU_ITEM_ALL_ROUTE = 0;
        public static final int L_MENU_ITEM_HIST_ROUTE = 1;
        public static final int L_MENU_ITEM_SETTINGS = 2;
        private int icon;
        private String title;

        public LeftMenuItem(int icon, String title)
        {
            this.icon = icon;
            this.title = title;
        }

        public int getIcon() {
            return icon;
        }

        public void setIcon(int icon) {
            this.icon = icon;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }

    private static class LeftMenuViewHolder {
        public ImageView icon;
        public TextView title;
    }
}
