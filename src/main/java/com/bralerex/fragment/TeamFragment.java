package com.bralerex.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bralerex.common.Common;
import com.bralerex.common.NotifySerivce;
import com.bralerex.common.SendPacketUtils;
import com.bralerex.go.chat.R;
import com.bralerex.manager.ContactManager;
import com.bralerex.model.Contact;

/**
 * Team picker shown in the team tab while no team is chosen. The choice is sent to the server,
 * kept locally and announced with SET_TEAM, on which PublicChatActivity restarts with the team chat.
 */
public class TeamFragment extends CusFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_team, null);
        v.findViewById(R.id.btn_team).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Same mapping as PokeFragment: position 0, 1, 2 becomes team id 1, 2, 3.
                builder.setItems(new String[]{getString(R.string.team_instict), getString(R.string.team_mystic), getString(R.string.team_valor)}, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setTeam(which + 1);
                    }
                });
                builder.setTitle(R.string.choose_team_confirm);
                builder.show();
            }
        });
        return v;
    }

    private void setTeam(int teamId) {
        SendPacketUtils.updateTeam(teamId);
        Contact contact = ContactManager.getInstance().getContact(Common.userId);
        if (contact != null) {
            contact.setTeamId(teamId);
            Common.db.updateContact(contact);
        }
        Common.teamId = teamId;
        NotifySerivce.notifySetTeam(teamId);
    }
}
