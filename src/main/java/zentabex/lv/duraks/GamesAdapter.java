/*
 * Renders each Game as a list row with four flag icons and up to six player slots, each holding an
 * avatar and a name. Each flag picks between a lit drawable and a dimmed one. getView reuses
 * recycled rows through a ViewHolder kept in the view's tag, so it resets every slot on each call;
 * otherwise a recycled row would keep the previous game's state. Slots are first hidden, then
 * shown up to count with a "?" placeholder, then filled in order from members, and any slots past
 * the last member have their image cleared.
 */
package zentabex.lv.duraks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

public class GamesAdapter extends ArrayAdapter<Game> {

    /**
     * Built once from the adapter's Context and reused for every row inflation.
     */
    private LayoutInflater mInflater;

    public GamesAdapter(Context c,  ArrayList<Game> games) {
        // The layout and text view ids are passed as 0 because getView inflates its own layout;
        // the list only supplies the items returned by getItem.
        super(c, 0, 0, games);
        mInflater = LayoutInflater.from(c);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Game game = getItem(position);

        ViewHolder holder;

        // A holder is built only when a row is first inflated; recycled rows already carry theirs
        // in the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_game, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Slots 2 to 6 are hidden first so that a recycled row that showed more players does not
        // keep them; slot 1 is shown unconditionally further down.
        holder.pic2.setVisibility(View.GONE);
        holder.name2.setVisibility(View.GONE);
        holder.pic3.setVisibility(View.GONE);
        holder.name3.setVisibility(View.GONE);
        holder.pic4.setVisibility(View.GONE);
        holder.name4.setVisibility(View.GONE);
        holder.pic5.setVisibility(View.GONE);
        holder.name5.setVisibility(View.GONE);
        holder.pic6.setVisibility(View.GONE);
        holder.name6.setVisibility(View.GONE);

        if (game.w52) holder.large.setImageResource(R.drawable.ic_52);
        else holder.large.setImageResource(R.drawable.ic_52d);

        if (game.pass) holder.pass.setImageResource(R.drawable.ic_send);
        else holder.pass.setImageResource(R.drawable.ic_sendd);

        if (game.vip) holder.vip.setImageResource(R.drawable.ic_vip);
        else holder.vip.setImageResource(R.drawable.ic_vipd);

        if (game.priv) holder.priv.setImageResource(R.drawable.ic_priv);
        else holder.priv.setImageResource(R.drawable.ic_privd);

        // The cases have no break and fall through: a count of 4 shows slots 4, 3 and 2 with "?".
        // Any count outside 2 to 6 shows no extra slots beyond slot 1.
        switch(game.count){
            case 6: holder.pic6.setVisibility(View.VISIBLE); holder.name6.setVisibility(View.VISIBLE); holder.name6.setText("?");
            case 5: holder.pic5.setVisibility(View.VISIBLE); holder.name5.setVisibility(View.VISIBLE); holder.name5.setText("?");
            case 4: holder.pic4.setVisibility(View.VISIBLE); holder.name4.setVisibility(View.VISIBLE); holder.name4.setText("?");
            case 3: holder.pic3.setVisibility(View.VISIBLE); holder.name3.setVisibility(View.VISIBLE); holder.name3.setText("?");
            case 2: holder.pic2.setVisibility(View.VISIBLE); holder.name2.setVisibility(View.VISIBLE); holder.name2.setText("?");
        }

        holder.pic1.setVisibility(View.VISIBLE);
        holder.name1.setVisibility(View.VISIBLE);
        holder.name1.setText("?");

        // The transparent default is shown while an avatar URL loads, so a recycled row does not
        // briefly show the previous player's picture.
        holder.pic1.setDefaultImageResId(R.drawable.shape_transparent);
        holder.pic2.setDefaultImageResId(R.drawable.shape_transparent);
        holder.pic3.setDefaultImageResId(R.drawable.shape_transparent);
        holder.pic4.setDefaultImageResId(R.drawable.shape_transparent);
        holder.pic5.setDefaultImageResId(R.drawable.shape_transparent);
        holder.pic6.setDefaultImageResId(R.drawable.shape_transparent);

        int index = 1;
        // Members fill the slots in order, starting at index 1. A member also makes its slot
        // visible, even past count. For example, with count 4 and two members, slots 1 and 2 get
        // real names, while slots 3 and 4 keep "?". Members beyond the sixth match no case but
        // still advance index.
        for(GameMember p: game.members){
            switch(index) {
                case 1:
                    holder.pic1.setImageUrl(p.icon, MainActivity.mImageLoader);
                    holder.name1.setText(p.name);
                    break;
                case 2:
                    holder.pic2.setVisibility(View.VISIBLE);
                    holder.name2.setVisibility(View.VISIBLE);
                    holder.pic2.setImageUrl(p.icon, MainActivity.mImageLoader);
                    holder.name2.setText(p.name);
                    break;
                case 3:
                    holder.pic3.setVisibility(View.VISIBLE);
                    holder.name3.setVisibility(View.VISIBLE);
                    holder.pic3.setImageUrl(p.icon, MainActivity.mImageLoader);
                    holder.name3.setText(p.name);
                    break;
                case 4:
                    holder.pic4.setVisibility(View.VISIBLE);
                    holder.name4.setVisibility(View.VISIBLE);
                    holder.pic4.setImageUrl(p.icon, MainActivity.mImageLoader);
                    holder.name4.setText(p.name);
                    break;
                case 5:
                    holder.pic5.setVisibility(View.VISIBLE);
                    holder.name5.setVisibility(View.VISIBLE);
                    holder.pic5.setImageUrl(p.icon, MainActivity.mImageLoader);
                    holder.name5.setText(p.name);
                    break;
                case 6:
                    holder.pic6.setVisibility(View.VISIBLE);
                    holder.name6.setVisibility(View.VISIBLE);
                    holder.pic6.setImageUrl(p.icon, MainActivity.mImageLoader);
                    holder.name6.setText(p.name);
                    break;
            }
            index++;
        }

        // After the loop, index is one past the last filled slot. With two members, slots 3 to 6
        // have their bitmap cleared; with six or more, this loop does nothing.
        for( ; index <= 6; index++) {
            switch (index) {
                case 1: holder.pic1.setImageBitmap(null); break;
                case 2: holder.pic2.setImageBitmap(null); break;
                case 3: holder.pic3.setImageBitmap(null); break;
                case 4: holder.pic4.setImageBitmap(null); break;
                case 5: holder.pic5.setImageBitmap(null); break;
                case 6: holder.pic6.setImageBitmap(null); break;
            }
        }

        return convertView;
    }

    /**
     * Caches the row's findViewById lookups so that they happen once per inflated view rather than
     * on every bind.
     */
    static class ViewHolder {
        public ImageView large;
        public ImageView pass;
        public ImageView vip;
        public ImageView priv;

        public NetworkImageView pic1;
        public TextView name1;

        public NetworkImageView pic2;
        public TextView name2;

        public NetworkImageView pic3;
        public TextView name3;

        public NetworkImageView pic4;
        public TextView name4;

        public NetworkImageView pic5;
        public TextView name5;

        public NetworkImageView pic6;
        public TextView name6;

        /**
         * Every id must exist in the list_game layout; a missing one leaves its field null, and
         * getView would then fail on it.
         */
        public ViewHolder(View convertView) {
            large   = convertView.findViewById(R.id.large);
            pass    = convertView.findViewById(R.id.pass);
            vip     = convertView.findViewById(R.id.vip);
            priv    = convertView.findViewById(R.id.priv);

            pic1    = convertView.findViewById(R.id.pic1);
            name1   = convertView.findViewById(R.id.name1);

            pic2    = convertView.findViewById(R.id.pic2);
            name2   = convertView.findViewById(R.id.name2);

            pic3    = convertView.findViewById(R.id.pic3);
            name3   = convertView.findViewById(R.id.name3);

            pic4    = convertView.findViewById(R.id.pic4);
            name4   = convertView.findViewById(R.id.name4);

            pic5    = convertView.findViewById(R.id.pic5);
            name5   = convertView.findViewById(R.id.name5);

            pic6    = convertView.findViewById(R.id.pic6);
            name6   = convertView.findViewById(R.id.name6);
        }
    }
}
