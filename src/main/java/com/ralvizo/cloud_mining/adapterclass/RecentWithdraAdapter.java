/*
 * Binds a list of RecentWithdrawal entries to row_recent rows, one row per entry, showing the
 * date, amount and address. The adapter reads the caller's list directly, so the caller must call
 * a notify method after changing it.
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
import com.ralvizo.cloud_mining.model.RecentWithdrawal;

import java.util.ArrayList;

public class RecentWithdraAdapter extends RecyclerView.Adapter<RecentWithdraAdapter.RWViewHolder> {
    ArrayList<RecentWithdrawal> recentWithdrawals;
    Context context;

    public RecentWithdraAdapter(ArrayList<RecentWithdrawal> recentWithdrawals, Context context) {
        this.recentWithdrawals = recentWithdrawals;
        this.context = context;
    }

    @NonNull
    @Override
    public RWViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_recent, parent, false);
        return new RWViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RWViewHolder holder, int position) {
        RecentWithdrawal model = recentWithdrawals.get(position);
        holder.tvDate.setText(model.getDate());
        // The amount text gets a plus sign and a BTC suffix, so an amount that prints as 0.5 shows
        // "+0.5 BTC".
        holder.tvAmount.setText("+" + model.getAmount() + " BTC");
        holder.tvAddress.setText(model.getAddress());
    }

    @Override
    public int getItemCount() {
        return recentWithdrawals.size();
    }

    /**
     * Looks up the three TextViews once per inflated row, so binding does not repeat findViewById.
     */
    class RWViewHolder extends RecyclerView.ViewHolder {
        TextView tvDate, tvAmount, tvAddress;

        public RWViewHolder(@NonNull View itemView) {
            super(itemView);

            tvDate = itemView.findViewById(R.id.tvDate);
            tvAmount = itemView.findViewById(R.id.tvAmount);
            tvAddress = itemView.findViewById(R.id.tvAddress);
        }
    }
}
