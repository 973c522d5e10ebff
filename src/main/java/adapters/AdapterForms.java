/*
 * Backs an ExpandableListView in which each header string in listDataHeader is the key to its
 * child strings in listDataChild. Group and child ids are just their positions, and hasStableIds
 * reports false. The header equal to R.string.my_journals gets a folder icon and the one equal to
 * R.string.rcnt_journals a bookmark icon, while any other header hides the icon. When
 * AbstractActivity.Companion.isDarkTheme is true, header background, icon tint and text color come
 * from theme attributes. A header missing from the map acts as an empty group.
 */
package adapters;

import activities.abstracts.AbstractActivity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.util.HashMap;
import java.util.List;

import mirovan.tpsllc.peiggs.mirovan.R;

import utilities.misc.CommonMethods;

public class AdapterForms extends BaseExpandableListAdapter {

    private final List<String> listDataHeader;
    private final Context context;
    private final HashMap<String, List<String>> listDataChild;

    public AdapterForms(Context context, List<String> listDataHeader,
                        HashMap<String, List<String>> listChildData) {
        this.context = context;
        this.listDataChild = listChildData;
        this.listDataHeader = listDataHeader;
    }

    private Context getContext() {
        return context;
    }

    private HashMap<String, List<String>> getlistDataChild() {
        return listDataChild;
    }

    private List<String> getlistDataHeader() {
        return listDataHeader;
    }

    /**
     * A header with no map entry yields an empty string here, and getChildrenCount reports 0 for
     * it, so no child row is requested.
     */
    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        List<String> subList = getlistDataChild().get(getlistDataHeader().get(groupPosition));

        return subList == null ? "" : subList
                .get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        // Reuses convertView when the list supplies one and inflates only otherwise. If no
        // inflater is returned, the view stays null and null is returned.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            if (inflater != null) {
                // Inflated with a null parent, so layout params on the layout's root element are
                // not applied.
                convertView = inflater.inflate(R.layout.list_item, null);
            }
        }
        if (convertView != null) {
            TextView txtListChild = convertView.findViewById(R.id.lblListItem);
            txtListChild.setText((String) getChild(groupPosition, childPosition));
        }
        return convertView;
    }

    /**
     * Gives 0 for headers that have no entry in the child map.
     */
    @Override
    public int getChildrenCount(int groupPosition) {

        List<String> subList = getlistDataChild().get(getlistDataHeader().get(groupPosition));

        return subList == null ? 0 : subList.size();
    }

    @Override
    public Object getGroup(int groupPosititon) {
        return getlistDataHeader().get(groupPosititon);
    }

    @Override
    public int getGroupCount() {
        return getlistDataHeader().size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded,
                             View convertView, final ViewGroup parent) {

        String headerTitle = (String) getGroup(groupPosition);

        // The dark background is set only when the view is first inflated. Recycled group views
        // keep it because the theme does not change between binds.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            if (inflater != null) {
                convertView = inflater.inflate(R.layout.list_group,
                        null);

                if (AbstractActivity.Companion.isDarkTheme()) {
                    convertView.findViewById(R.id.ll_group_header)
                            .setBackgroundColor(CommonMethods.getColor(this.context, R.attr.background_3));
                }
            }
        }

        if (convertView != null) {
            ImageView groupIcon = convertView.findViewById(R.id.iv_group_icon);

            // The match is on the displayed text against the resource strings. Any other header
            // hides the icon with GONE so it takes no space.
            if (headerTitle.equals(getContext().getResources().getString(R.string.my_journals))) {
                groupIcon.setVisibility(View.VISIBLE);
                groupIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.round_folder_24));

                // mutate keeps the tint from spreading to other users of the same drawable, and
                // wrap lets DrawableCompat apply the tint on older platform versions.
                if (AbstractActivity.Companion.isDarkTheme()) {
                    Drawable navIcon = groupIcon.getDrawable();
                    navIcon = DrawableCompat.wrap(navIcon.mutate());
                    DrawableCompat.setTint(navIcon, CommonMethods.getColor(context, R.attr.icon_tint));
                }
            } else if (headerTitle.equals(getContext().getResources().getString(R.string.rcnt_journals))) {
                groupIcon.setVisibility(View.VISIBLE);
                groupIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.round_bookmark_24));

                if (AbstractActivity.Companion.isDarkTheme()) {
                    Drawable navIcon = groupIcon.getDrawable();
                    navIcon = DrawableCompat.wrap(navIcon.mutate());
                    DrawableCompat.setTint(navIcon, CommonMethods.getColor(context, R.attr.icon_tint));
                }
            } else {
                groupIcon.setVisibility(View.GONE);
            }

            TextView lblListHeader = convertView.findViewById(R.id.lbl_group_header);

            if (AbstractActivity.Companion.isDarkTheme()) {
                lblListHeader.setTextColor(CommonMethods.getColor(this.context, R.attr.secondary_text_color));
            }

            lblListHeader.setText(headerTitle);
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
