/*
 * Binds a caller-owned list of Message objects to item_chat_message rows, filling the body, sender
 * and time text views through a ViewHolder that caches them. The list is kept by reference, so
 * after changing it the caller must call the adapter's notify methods.
 */
package org.wso2.iot.agent.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.wso2.iot.agent.R;
import org.wso2.iot.agent.beans.Message;

/**
 * One row per chat message: its text, its sender and its time.
 */
public class ChatMessageListAdapter extends RecyclerView.Adapter<ChatMessageListAdapter.ViewHolder> {

    private final List<Message> messageList;
    private final LayoutInflater inflater;

    public ChatMessageListAdapter(Context context, List<Message> messageList) {
        this.inflater = LayoutInflater.from(context);
        this.messageList = messageList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.item_chat_message, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // onBindViewHolder only runs for positions below getItemCount, so a null list is never
        // indexed here.
        Message message = messageList.get(position);
        holder.messageText.setText(message.getMessage());
        holder.senderText.setText(message.getSender());
        // The stored date is "ddMMyyyyHHmm"; the row shows its HH:mm.
        String date = message.getDate();
        // Only a 12-character date is split. Characters 8 and 9 become the hour and 10 and 11 the
        // minute, so a value ending in 1437 shows 14:37. A null or differently sized date is shown
        // as it is.
        holder.timeText.setText(date != null && date.length() == 12
                ? date.substring(8, 10) + ":" + date.substring(10) : date);
    }

    @Override
    public int getItemCount() {
        // ChatActivity can hand over a null list when no history is stored.
        return messageList == null ? 0 : messageList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView messageText;
        final TextView senderText;
        final TextView timeText;

        ViewHolder(View itemView) {
            super(itemView);
            messageText = itemView.findViewById(R.id.text_message_body);
            senderText = itemView.findViewById(R.id.text_message_sender);
            timeText = itemView.findViewById(R.id.text_message_time);
        }
    }
}
