/*
 * Shows users as referral rows, each with the username and the createdOn timestamp formatted as a
 * day/month/year date. It renders the caller's list as given and relies on the caller to notify it
 * after changes.
 */
package com.ralvizo.cloud_mining.adapterclass;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvizo.cloud_mining.R;
import com.ralvizo.cloud_mining.model.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ReferralAdapter extends RecyclerView.Adapter<ReferralAdapter.YourReferralViewHolder> {
    ArrayList<User> referrals;
    Context context;

    public ReferralAdapter(ArrayList<User> referrals, Context context) {
        this.referrals = referrals;
        this.context = context;
    }

    @NonNull
    @Override
    public YourReferralViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_your_referal, parent, false);
        return new YourReferralViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull YourReferralViewHolder holder, int position) {
        User model = referrals.get(position);

        holder.tvUsername.setText(model.getUsername());
        // A new formatter is built on every bind and uses the device's default time zone; in UTC,
        // createdOn 0 shows 01/01/1970, and the time of day is dropped.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
        String dateOfRegistration = simpleDateFormat.format(model.getCreatedOn());
        holder.tvDate.setText(dateOfRegistration);
    }

    @Override
    public int getItemCount() {
        return referrals.size();
    }

    /**
     * Holds the two TextViews found once per inflated row and reused on every bind.
     */
    class YourReferralViewHolder extends RecyclerView.ViewHolder {
        TextView tvUsername, tvDate;

        public YourReferralViewHolder(@NonNull View itemView) {
            super(itemView);

            tvUsername = itemView.findViewById(R.id.tvUsername);
            tvDate = itemView.findViewById(R.id.tvDate);
        }
    }
}
