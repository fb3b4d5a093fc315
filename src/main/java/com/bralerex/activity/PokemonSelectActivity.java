/*
 * Shows a grid of Pokémon, and a tap makes the chosen one the user's identity. The user's own
 * contact gets a formatted name containing the Pokémon name and the Pokémon image URL as its
 * avatar. The change is saved to the local database, sent to the server as avatar and info
 * updates, written to preferences and broadcast. Then the pref_selected_pokemon flag is set and
 * the screen closes. With the goHome extra, the screen has no up button and opens HomeActivity
 * after a pick.
 */
package com.bralerex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.bralerex.adapter.PokemonAdapter;
import com.bralerex.common.Common;
import com.bralerex.common.Constant;
import com.bralerex.common.NotifySerivce;
import com.bralerex.common.PrefUtils;
import com.bralerex.common.SendPacketUtils;
import com.bralerex.common.Utils;
import com.bralerex.go.chat.R;
import com.bralerex.manager.ContactManager;
import com.bralerex.model.Contact;
import com.bralerex.model.Pokemon;

import java.util.ArrayList;
import java.util.List;

public class PokemonSelectActivity extends CusAppCompatActivity {
    private GridView gvPokemon;
    private PokemonAdapter adapter;
    private List<Pokemon> pokemons = new ArrayList<Pokemon>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pokemon_select);
        getSupportActionBar().setTitle(R.string.poker);
        // The up button appears only when goHome is absent or false, since in that case closing
        // returns to the caller.
        getSupportActionBar().setDisplayHomeAsUpEnabled(!getIntent().getBooleanExtra("goHome", false));
        gvPokemon = findViewById(R.id.gv_pokemon);
        pokemons = Utils.getPokemons(this);
        adapter = new PokemonAdapter(this, pokemons);
        gvPokemon.setAdapter(adapter);
        gvPokemon.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any exception from these steps is only printed; the screen then stays open and
                // the selected flag is not written.
                try{
                    Pokemon pokemon = pokemons.get(position);
                    showProgressDialog(R.string.waiting_for_update_pokemon);
                    Contact contact = ContactManager.getInstance().getContact(Common.userId);
                    // Assumes the user's own contact is cached; a null contact throws here and is
                    // caught below.
                    contact.setName(getString(R.string.poker_pokermon, pokemon.getName()));
                    contact.setAvatarThumb(pokemon.getUrl());
                    Common.db.updateContact(contact);
                    SendPacketUtils.updateAvatar(pokemon.getUrl());
                    SendPacketUtils.updateInfo(contact.getName(), contact.getMind());
                    PrefUtils.putString(Constant.pref_name, contact.getName());
                    NotifySerivce.updateInfo(Common.userId, contact.getName(), contact.getAvatarThumb(), contact.getMind(), contact.getTeamId());
                    if(getIntent().getBooleanExtra("goHome", false)){
                        startActivity(new Intent(getBaseContext(), HomeActivity.class));
                    }
                    // Written only after all the updates above have gone through without an
                    // exception.
                    PrefUtils.putBoolean(Constant.pref_selected_pokemon, true);
                    finish();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

}
