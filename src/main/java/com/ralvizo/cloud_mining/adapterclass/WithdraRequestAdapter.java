/*
 * Renders WithdrawalRequest entries into rowl_request rows with the satoshi amount, the request
 * date and a coloured status. WithdraHistory owns the list and refills it in place, calling
 * notifyDataSetChanged after each rebuild.
 */
package com.ralvizo.cloud_mining.adapterclass;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvizo.cloud_mining.R;
import com.ralvizo.cloud_mining.model.WithdrawalRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class WithdraRequestAdapter extends RecyclerView.Adapter<WithdraRequestAdapter.WithdrawalRequestVH> {
    ArrayList<WithdrawalRequest> withdrawalRequestArrayList;
    Context context;

    public WithdraRequestAdapter(ArrayList<WithdrawalRequest> withdrawalRequestArrayList, Context context) {
        this.withdrawalRequestArrayList = withdrawalRequestArrayList;
        this.context = context;
    }

    @NonNull
    @Override
    public WithdrawalRequestVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.rowl_request, parent, false);
        return new WithdrawalRequestVH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull WithdrawalRequestVH holder, int position) {
        WithdrawalRequest request = withdrawalRequestArrayList.get(position);
        // The amount is printed with a " SAT" suffix, so 3200 shows "3200 SAT".
        holder.tvSatoshi.setText(request.getSatoshi() + " SAT");

        // requestAt is formatted as day/month/year in the device's default time zone, and the time
        // of day is dropped.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        String date = sdf.format(request.getRequestAt());
        holder.tvDate.setText(date);

        String status = request.getStatus();
        // Only the exact, case-sensitive text "Accepted" turns green; every other status text,
        // such as "accepted" or "Pending", shows red. Both branches set the colour because
        // recycled rows keep the colour from their last bind.
        if (status.equals("Accepted")) {
            holder.tvStatus.setTextColor(Color.GREEN);
        } else {
            holder.tvStatus.setTextColor(Color.RED);
        }
        holder.tvStatus.setText(status);
    }

    @Override
    public int getItemCount() {
        return withdrawalRequestArrayList.size();
    }

    /**
     * Looks up the three TextViews once per inflated row and reuses them on every bind.
     */
    class WithdrawalRequestVH extends RecyclerView.ViewHolder {
        TextView tvSatoshi, tvDate, tvStatus;

        public WithdrawalRequestVH(@NonNull View itemView) {
            super(itemView);

            tvSatoshi = itemView.findViewById(R.id.tvSatoshi);
            tvDate = itemView.findViewById(R.id.tvDate);
            tvStatus = itemView.findViewById(R.id.tvStatus);
        }
    }
}
