/*
 * Shows a list of user profiles as cards, binding each UserModel from a caller-owned list into a
 * row with name, field, coin price, promotion, rating, online state and thumbnail. Tapping the
 * card or its button copies the user's fields into an Intent and opens ProfileView. The list
 * passed to the constructor is held by reference and changed in place by addItem, addItems,
 * removeItem and updateStatus, each of which sends the matching RecyclerView notification so the
 * rows stay in step with the data.
 */
package com.jalteno.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalteno.R;
import com.jalteno.interfaces.RequestStatusListener;
import com.jalteno.models.UserModel;
import com.jalteno.tasks.DownloadProfileTask;
import com.jalteno.views2.ProfileView;

import java.util.List;

public class ExploreDataAdapter2 extends RecyclerView.Adapter<ExploreDataAdapter2.ViewHolder> {


    /**
     * Holds every view of one row, looked up once when the row is created so that binding does no
     * lookups.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvName;
        private final TextView tvOtherInfo;
        private final ImageView img_profilepix;
        private final ImageView img_status;
        private final ProgressBar prog_imageloader;
        private final TextView Taptoretry;
        private final RelativeLayout container;
        private final TextView coinText;
        private final TextView promoInfo;
        private final TextView prevCoinText;
        private final RatingBar ratingBar;
        private final Button viewProfileButton;
        private final ImageView liveHouseDoctorStatus;


        public ViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_name);
            tvOtherInfo = itemView.findViewById(R.id.tv_other_info);
            img_profilepix = itemView.findViewById(R.id.img_profile);
            img_status = itemView.findViewById(R.id.iv_status);
            prog_imageloader = itemView.findViewById(R.id.prog_explore_img_load);
            Taptoretry = itemView.findViewById(R.id.tv_tryag);
            container = itemView.findViewById(R.id.container);
            coinText = itemView.findViewById(R.id.txt_coin_count);
            promoInfo = itemView.findViewById(R.id.txt_promo_text);
            prevCoinText = itemView.findViewById(R.id.txt_prev_coin_count);
            ratingBar = itemView.findViewById(R.id.rating_bar);
            viewProfileButton = itemView.findViewById(R.id.button_view_profile);
            liveHouseDoctorStatus = itemView.findViewById(R.id.livhouse_status);
        }
    }

    /**
     * Held by reference, so edits made to the same list elsewhere without a notify call leave the
     * RecyclerView out of step.
     */
    private final List<UserModel> userList;
    private final Context context;
    private final RequestStatusListener listener;

    public ExploreDataAdapter2(Context context, List<UserModel> userList, RequestStatusListener listener) {
        this.context = context;
        this.userList = userList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ExploreDataAdapter2.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.doctor_explore_item, parent, false);
        return new ViewHolder(itemView);
    }

    /**
     * Appends at the end, so the inserted position is the new size minus one: with three users,
     * the new one lands at index 2.
     */
    public void addItem(UserModel user) {
        userList.add(user);
        notifyItemInserted(userList.size() - 1);
    }

    /**
     * Rows from index onward shift up by one, so they are redrawn as well as the removed row being
     * animated out. An out-of-range index throws from List.remove before any notification is sent.
     */
    public void removeItem(int index) {
        userList.remove(index);
        notifyItemRemoved(index);
        notifyItemRangeChanged(index, userList.size());
    }

    @Override
    public void onBindViewHolder(@NonNull ExploreDataAdapter2.ViewHolder holder, int position) {
        // Reads the holder's current adapter position instead of the position argument.
        final UserModel user = userList.get(holder.getAdapterPosition());

        // A null metadata model counts as not a live-house doctor; viewProfile repeats the same
        // test.
        boolean isLiveHouseDoctor = user.getMetaDataModel() != null && user.getMetaDataModel().isLivHouseDoctor();

        // A role of "doctor" in any letter case adds the prefix, giving for example "Dr. Jane
        // Doe"; other roles give "Jane Doe". rolename must not be null.
        holder.tvName.setText(String.format("%s%s %s", user.rolename.equalsIgnoreCase("doctor") ? "Dr. " : "", user.firstname, user.lastname));
        holder.tvOtherInfo.setText(user.getField());
        // Made visible on every bind because the free case below hides it and holders are reused.
        holder.coinText.setVisibility(View.VISIBLE);
        holder.coinText.setText(String.valueOf(user.getCoinCost()));

        holder.ratingBar.setRating((float)user.getRating());

        // Each visibility change has a matching reset in the other branch, because a recycled row
        // may still show the previous user's promotion views.
        if(user.isPromoRunning()){
            holder.prevCoinText.setVisibility(View.VISIBLE);
            holder.prevCoinText.setText(String.valueOf(user.getPreviousCoinCost()));
            // OR-ing keeps the existing paint flags and adds strike-through.
            holder.prevCoinText.setPaintFlags(holder.prevCoinText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            if(user.getPreviousCoinCost() != user.getCoinCost()) {
                holder.promoInfo.setVisibility(View.VISIBLE);
                // Percentage off the old price, truncated to int: an old cost of 200 and a new
                // cost of 150 give (50 * 100.0) / 200 = 25, which is shown through the percent_off
                // format string.
                double discount = ((user.getPreviousCoinCost()-user.getCoinCost()) * 100.0)/user.getPreviousCoinCost();
                holder.promoInfo.setText(String.format(context.getString(R.string.percent_off), (int)discount));
            } else {
                holder.promoInfo.setVisibility(View.GONE);
            }
        }else{
            holder.prevCoinText.setVisibility(View.GONE);
            holder.promoInfo.setVisibility(View.GONE);
        }

        // Runs after the promotion branch and overrides it: a cost of 0 hides both prices and
        // reuses promoInfo to show the free label.
        if(user.getCoinCost() == 0){
            holder.prevCoinText.setVisibility(View.GONE);
            holder.coinText.setVisibility(View.GONE);
            holder.promoInfo.setVisibility(View.VISIBLE);
            holder.promoInfo.setText(context.getString(R.string.free));
        }

        holder.liveHouseDoctorStatus.setVisibility(isLiveHouseDoctor ? View.VISIBLE : View.GONE);

        // The card and the button both open the profile of the user captured at bind time.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewProfile(user);
            }
        });

        holder.viewProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewProfile(user);
            }
        });
        holder.img_status.setImageResource(user.isStatus()?R.drawable.online:R.drawable.offline);
        // Reset to the default avatar before the task is started, so a recycled row does not keep
        // the last user's picture.
        holder.img_profilepix.setImageResource(R.drawable.avatar);
        // A new task is created on every bind and is given the image view, the retry text, the
        // progress bar and the user's thumbnail path.
        new DownloadProfileTask(holder.img_profilepix, holder.Taptoretry, holder.prog_imageloader, context, user.getThumbnail()).execute();
    }

    /**
     * Copies the user's fields into string, boolean and numeric extras under fixed keys. "name" is
     * the first and last name joined by a space, and the two parts are also sent separately.
     */
    private void viewProfile(UserModel user){
        Intent i = new Intent(context, ProfileView.class);
        i.putExtra("name", user.getFirstname() + " " + user.getLastname());
        i.putExtra("firstname", user.firstname);
        i.putExtra("lastname", user.lastname);
        i.putExtra("servid", user.serverid);
        i.putExtra("username", user.username);
        i.putExtra("profilepix", user.profilepix);
        i.putExtra("email", user.email);
        i.putExtra("rolename", user.getRolename());
        i.putExtra("thumbnail", user.getThumbnail());
        i.putExtra("field", user.getField());
        i.putExtra("status", user.isStatus());
        i.putExtra("lastseen", user.getLastseen());
        i.putExtra("coin_cost", user.getCoinCost());
        i.putExtra("livhouse_doctor", user.getMetaDataModel() != null && user.getMetaDataModel().isLivHouseDoctor());

        // No new-task flag is set, so the context given to the constructor is expected to be an
        // Activity.
        context.startActivity(i);
    }

    @Override
    public int getItemCount() {
        return userList.size();
    }

    /**
     * Scans every user. A user with a matching server id is changed and redrawn only when its
     * online flag differs, so a repeated status that carries only a new lastseen is ignored. The
     * scan does not stop at a match, so each user with a duplicate id is updated. position counts
     * the index alongside the for-each loop.
     */
    public void updateStatus(boolean status, long lastseen, int userServId) {
        int position = 0;
        for (UserModel user : userList) {
            if (user.getServerid() == userServId) {
                if (status != user.isStatus()) {
                    user.setStatus(status);
                    user.setLastseen(lastseen);
                    notifyItemChanged(position);
                }
            }
            position++;
        }
    }

    /**
     * Returns the live list, not a copy, so a caller that changes it must also notify the adapter.
     */
    public List<UserModel> getUserList() {
        return userList;
    }

    /**
     * The new rows start at the old size: with 5 users and 3 added, positions 5 to 7 are
     * announced. An empty list announces a range of 0 items.
     */
    public void addItems(List<UserModel> users) {
        int oldCount = userList.size();
        userList.addAll(users);
        notifyItemRangeInserted(oldCount, users.size());
    }
}
