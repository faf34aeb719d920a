/*
 * Signed-in shell: a toolbar and navigation drawer around a NavHost, with homepage as the only
 * top-level destination. The toolbar, drawer menu and options menu all route through one
 * NavController, so an options menu item id doubles as a destination id. Creation ends with an
 * asynchronous token check that, on failure, replaces the whole task with MainActivity. Logout
 * from the options menu starts LogoutActivity in a fresh task.
 */
package pl.prinelio.rakbookapp;

import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.navigation.NavigationView;

public class BaseActivity extends AppCompatActivity
{
    /**
     * Assigned in onCreate and read later by onSupportNavigateUp, onOptionsItemSelected and the
     * destination listener.
     */
    DrawerLayout drawerLayout;
    NavController navController;
    AppBarConfiguration appBarConfiguration;
    ActionBarDrawerToggle drawerToggle;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        //setting up menu
        drawerLayout = findViewById(R.id.baseDrawer);
        // Needs setContentView first, since the contentFragment NavHost lives in activity_base.
        navController = Navigation.findNavController(this, R.id.contentFragment);
        // Only homepage counts as top level: there the toolbar shows the drawer icon, and on other
        // destinations an Up arrow.
        appBarConfiguration = new AppBarConfiguration.Builder(R.id.homepage)
                .setDrawerLayout(drawerLayout)
                .build();
        NavigationView navigationView = findViewById(R.id.nav_view);
        Toolbar toolbar = findViewById(R.id.baseToolbar);
        NavigationUI.setupWithNavController(toolbar, navController, appBarConfiguration);
        // Drawer items navigate to the destination with the same id, and the drawer closes after a
        // selection.
        NavigationUI.setupWithNavController(navigationView, navController);

        drawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolbar,
                R.string.drawer_open,
                R.string.drawer_closed) {
            @Override
            public void onDrawerOpened(View drawerView) {super.onDrawerOpened(drawerView);}

            @Override
            public void onDrawerClosed(View drawerView) {super.onDrawerClosed(drawerView);}
        };
        drawerLayout.addDrawerListener(drawerToggle);
        // Makes the toolbar the action bar, so the options menu and onSupportNavigateUp go through
        // it.
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        //Re-sync the drawer toggle when the homepage is shown
        navController.addOnDestinationChangedListener(
                new NavController.OnDestinationChangedListener() {

                    @Override
                    public void onDestinationChanged(
                            @NonNull NavController controller,
                            @NonNull NavDestination destination,
                            @Nullable Bundle arguments) {
                        int id = destination.getId();

                        if(id == R.id.homepage) {
                            drawerToggle.syncState();
                        }
                    }
                }
        );

        // Called last, once the UI exists; it returns at once and may later restart at
        // MainActivity from a background callback.
        APIHandler.exitIfTokenInvalid(this);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState, PersistableBundle persistentState)
    {
        super.onPostCreate(savedInstanceState, persistentState);
    }

    @Override
    public boolean onSupportNavigateUp() {

        // An open drawer takes the Up press and only closes, so navigation happens on the next
        // press.
        if(drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        }

        // On the homepage navigateUp opens the drawer, elsewhere it pops to the previous
        // destination; super is the fallback when neither applies.
        boolean handledByNavController = NavigationUI.navigateUp(
                Navigation.findNavController(this, R.id.contentFragment),
                appBarConfiguration
        );

        return handledByNavController || super.onSupportNavigateUp();

    }


    @Override
    public void onBackPressed()
    {
            super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //dodać menu do ActionBar.
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Obsługa Click zdarzeń.
        final int resetNodzuItemId = 100;
        int id = item.getItemId();
        // Choosing the item for the current screen returns false without navigating, so the same
        // destination is not stacked again.
        if (id == navController.getCurrentDestination().getId())
        {
            return false;
        }
        if (id == android.R.id.home)
        {
            return super.onOptionsItemSelected(item);
        }
        if (id == R.id.logout)
        {
            Intent intent = new Intent(BaseActivity.this, LogoutActivity.class);
            // Same flags as APIHandler.reLogIn: the signed-in screens are cleared, so Back from
            // LogoutActivity cannot return to them.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            return true;
        }
        // Item id 100 returns false and nothing happens here.
        if (id == resetNodzuItemId)
        {
            return false;
        }
        // Any remaining item id must be a destination or action the graph knows; navigate throws
        // IllegalArgumentException for one it cannot resolve.
        navController.navigate(id);
        return true;
    }
}
