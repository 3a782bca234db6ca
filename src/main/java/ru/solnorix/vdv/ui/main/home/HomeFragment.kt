/*
 * Runs the home screen: a message list fed by the ServerController's LiveData, and up to three
 * server switches that start or stop servers by slot index 0–2. onCreateView builds the list and
 * names each switch from its stored alias. It removes the switch of any slot whose configuration
 * is incomplete and shows an add-first-server button when none remain. Each new message list is
 * diffed into the adapter and grows newMessageCount, which the scroll listener shows on the up
 * button. onStart and onHomeFragmentEvent update the switches from CallState, and onCheckedChanged
 * sends user toggles to the presenter.
 */
package ru.solnorix.vdv.ui.main.home

import android.content.DialogInterface
import android.os.Bundle
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.audiocall.state.CallState
import app.audiocall.state.Session
import app.logger.SettingsStore
import app.ui.callbacks.ContextMenuClickListener
import app.ui.layout.SpacingItemDecoration
import app.home.server.ServerController
import app.ui.lists.MessageAdapter
import app.ui.lists.MessageDiffCallback
import app.ui.lists.MessageSwipeCallback

import ru.solnorix.vdv.R
import ru.solnorix.vdv.ui.main.MainActivity
import ru.solnorix.vdv.ui.main.recycler.CustomLayoutManager

import java.lang.ref.WeakReference

/**
 * Фрагмент главного экрана. Содержит список сообщений и кнопки управления.
 */
class HomeFragment :
    Fragment(),
    CompoundButton.OnCheckedChangeListener,
    MainActivity.HomeFragmentListener {
    // количество новых сообщений, выводится на кнопке прокрутки вверх
    var newMessageCount = 0

    /**
     * The controller gets only a weak reference to this fragment, and it is built with the
     * fragment, before any view exists.
     */
    val presenter = ServerController(WeakReference(this))

    override fun onStart() {
        super.onStart()

        // обновляем статусы
        val mainActivity = activity as? MainActivity
        // Null when the activity is not a MainActivity or its helper is null; the switches then
        // keep their current checked state, but listeners are still re-attached below.
        val state: CallState? = mainActivity?.helper?.callState

        // Only the first three server slots have switches; further entries are ignored and null
        // slots are skipped.
        // A restart keeps the view and its listeners, so they are detached while the checked
        // state is restored.
        server1Switch?.setOnCheckedChangeListener(null)
        server2Switch?.setOnCheckedChangeListener(null)
        server3Switch?.setOnCheckedChangeListener(null)
        // Nothing is restored unless the call state is running. Example: servers holding [null,
        // session] leaves switch 1 untouched and sets switch 2 from the session's ready flag.
        if (state != null && state.running) {
            for (i in 0 until state.servers.size) {
                val serverSession = state.servers[i] ?: continue

                when (i) {
                    0 -> server1Switch?.isChecked = serverSession.ready
                    1 -> server2Switch?.isChecked = serverSession.ready
                    2 -> server3Switch?.isChecked = serverSession.ready
                }
            }
        }

        // устанавливаем обработчики
        server1Switch?.setOnCheckedChangeListener(this)
        // Listeners are attached only after the state is restored, so later user toggles reach
        // onCheckedChanged.
        server2Switch?.setOnCheckedChangeListener(this)
        server3Switch?.setOnCheckedChangeListener(this)
    }

    /**
     * @inheritdoc
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The view is inflated without attaching it to the container, as a fragment's view must
        // be.
        val rootView = inflater.inflate(R.layout.fragment_main, container, false)

        // список сообщений
        val rvMessages = rootView.findViewById<RecyclerView>(R.id.rvMessages)

        // The scroll listener below casts the layout manager to LinearLayoutManager, so
        // CustomLayoutManager must be one, or every scroll throws.
        val layoutManager = CustomLayoutManager(requireContext())
        rvMessages.layoutManager = layoutManager

        // отступ между сообщениями
        val messagesSpacer = resources.getDimensionPixelSize(R.dimen.messagesSpacer)
        // The spacer is read in pixels from the dimension resource and spaces every message.
        val decoration = SpacingItemDecoration(messagesSpacer)
        rvMessages.addItemDecoration(decoration)

        // панель серверов
        val serversBar = rootView.findViewById<LinearLayout>(R.id.statusBarServers)

        // переключатели серверов
        val server1Layout = rootView.findViewById<LinearLayout>(R.id.server1)
        val server2Layout = rootView.findViewById<LinearLayout>(R.id.server2)
        val server3Layout = rootView.findViewById<LinearLayout>(R.id.server3)

        val server1Name = rootView.findViewById<TextView>(R.id.tvServer1)
        val server2Name = rootView.findViewById<TextView>(R.id.tvServer2)
        val server3Name = rootView.findViewById<TextView>(R.id.tvServer3)

        // An empty alias means the user gave no name, so the default string resource for that slot
        // is shown instead.
        val server1Alias = SettingsStore.loadPrimaryServerCredentials().alias
        val server2Alias = SettingsStore.loadSecondaryServerCredentials().alias
        val server3Alias = SettingsStore.loadTertiaryServerCredentials().alias

        if (server1Alias == "")
            server1Name.setText(R.string.server1)
        else
            server1Name.text = server1Alias

        if (server2Alias == "")
            server2Name.setText(R.string.server2)
        else
            server2Name.text = server2Alias

        if (server3Alias == "")
            server3Name.setText(R.string.server3)
        else
            server3Name.text = server3Alias

        // убираем переключатели ненастроенных серверов
        // и сразу определяем, что хотя бы один сервер есть
        var existsSomeServers = false

        // Slots 0, 1 and 2 map to the three switch layouts. Removing a layout takes its switch out
        // of the view hierarchy, so the matching serverNSwitch getter then returns null and every
        // later call on it is skipped. Example: only slot 1 configured removes layouts 1 and 3 and
        // sets the flag.
        if (!presenter.isConfigComplete(requireContext(), 0))
            serversBar.removeView(server1Layout)
        else
            existsSomeServers = true

        if (!presenter.isConfigComplete(requireContext(), 1))
            serversBar.removeView(server2Layout)
        else
            existsSomeServers = true

        if (!presenter.isConfigComplete(requireContext(), 2))
            serversBar.removeView(server3Layout)
        else
            existsSomeServers = true

        // показываем кнопку для добавления первого сервера
        if (!existsSomeServers) {
            // Reached only when no slot has a complete configuration.
            val addFirstServerLayout = rootView.findViewById<LinearLayout>(R.id.llAddFirstServer)
            addFirstServerLayout.visibility = View.VISIBLE

            // убираем индикаторы серверов из панели
            server1Layout.visibility = View.GONE
            server2Layout.visibility = View.GONE
            server3Layout.visibility = View.GONE

            val addFirstServerButton =
                addFirstServerLayout.findViewById<ImageButton>(R.id.btAddFirstServer)
            addFirstServerButton.setOnClickListener {
                // The clicked view is passed along, but navigation does not use it.
                openConnectionSettings(this, it)
            }
        }

        // кнопка вверх
        val upButton = rootView.findViewById<Button>(R.id.btUp)

        // прокрутка вверх
        upButton.setOnClickListener {
            // Position 0 is the top of the list; reaching it lets the scroll listener reset the
            // new-message count and hide the button.
            rvMessages.scrollToPosition(0)
        }

        // обработчик скроллинга
        rvMessages.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The cast fails for any layout manager that is not a LinearLayoutManager.
                val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager
                val firstCompletelyVisiblePosition =
                    linearLayoutManager.findFirstCompletelyVisibleItemPosition()

                // A value above 0 means the first item is not fully visible. NO_POSITION (-1),
                // which is returned when no item is fully visible, falls into the else branch and
                // resets the count like being at the top.
                if (firstCompletelyVisiblePosition > 0) {
                    // если мы прокрутили вниз и количество новых сообщений > 0,
                    // то пропишем это в надпись на кнопке вверх
                    if (newMessageCount > 0) {
                        val upButtonText = upButton.text.toString()
                        // True while the button still shows only the plain label. In that case the
                        // button is hidden, relabelled and faded back in; otherwise only the count
                        // in the label is refreshed.
                        val isTextChanged = (upButtonText == getString(R.string.scroll_up))

                        if (isTextChanged) {
                            upButton.visibility = View.GONE
                            // The label has two lines. Example: with newMessageCount 3, it is the
                            // scroll-up text, then the newMessages string formatted with 3.
                            val newButtonText = "${context?.getString(R.string.scroll_up)}\n${
                                    context?.getString(R.string.newMessages, newMessageCount)
                            }"

                            upButton.text = newButtonText

                            val fadeInAnimation =
                                AnimationUtils.loadAnimation(context, R.anim.fade_in)

                            upButton.visibility = View.VISIBLE
                            upButton.startAnimation(fadeInAnimation)
                        } else {
                            val newButtonText = "${context?.getString(R.string.scroll_up)}\n${
                                    context?.getString(R.string.newMessages, newMessageCount)
                            }"

                            upButton.text = newButtonText
                        }
                    }

                    // если кнопка скрыта, то показываем её
                    if (upButton.visibility != View.VISIBLE) {
                        // This fade runs when there are no new messages, or when the label already
                        // carried a count while the button was hidden; the first-relabel path
                        // above has already made it visible.
                        val fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in)

                        upButton.visibility = View.VISIBLE
                        upButton.startAnimation(fadeInAnimation)
                    }
                } else {
                    // сбрасываем количество новых сообщений
                    newMessageCount = 0
                    // The label drops back to the plain text, so the next scroll down treats the
                    // count as shown for the first time.
                    upButton.text = getString(R.string.scroll_up)

                    // если кнопка видна - скрываем анимированно
                    if (upButton.visibility == View.VISIBLE) {
                        val fadeoutAnimation =
                            AnimationUtils.loadAnimation(context, R.anim.fade_out)

                        // The fade-out is started before the view is set to GONE, so the animation
                        // can still play.
                        upButton.startAnimation(fadeoutAnimation)
                        upButton.visibility = View.GONE
                    }
                }
            }
        })

        // контекстное меню сообщения: 'удалить', 'добавить в закладки'
        val listener = object : ContextMenuClickListener() {
            override fun onCreateContextMenu(
                menu: ContextMenu?,
                v: View?,
                menuInfo: ContextMenu.ContextMenuInfo?,
                itemPosition: Int
            ) {
                // Both entries use group 2, and the clicked view's id becomes the menu item id.
                // onContextItemSelected tells the entries apart by order (0 is delete, 1 is
                // bookmark) and passes the item id to the presenter as the message id.
                menu?.add(
                    2,
                    v!!.id,
                    0,
                    getString(R.string.delete_from_database)
                )

                menu?.add(
                    2,
                    v!!.id,
                    1,
                    getString(R.string.add_to_bookmarks)
                )
            }

            // Plain clicks on a message do nothing.
            override fun onClick(v: View) {}
        }

        // The adapter reports bookmark toggles with the message id and the new flag, and the
        // presenter stores them.
        val adapter = MessageAdapter(
            listener,
            { objectId, isEnabled ->
                presenter.onMessageBookmarkChange(objectId, isEnabled)
            },
        )

        // A swipe deletes at once by message id. Only the context-menu delete asks for
        // confirmation.
        val swipeCallback = MessageSwipeCallback(adapter) { objectId ->
            presenter.onMessageDelete(objectId)
        }

        val itemTouchHelper = ItemTouchHelper(swipeCallback)
        itemTouchHelper.attachToRecyclerView(rvMessages)

        // привязываем адаптер
        rvMessages.adapter = adapter

        // при изменении списка сообщений обновляем адаптер
        presenter.messages.observe(viewLifecycleOwner) { newMessages ->
            // подготавливаем diff
            val diffUtilCallback = MessageDiffCallback(
                adapter.items,
                newMessages
            )

            // Compares the adapter's current list with the new one. Because adapter.items is
            // replaced only after this, the old list is still what is on screen.
            val diffResult = DiffUtil.calculateDiff(diffUtilCallback)

            // The count grows by the net change in size. Example: 10 → 13 adds 3, while 13 → 12
            // subtracts 1, so deletions can leave it at zero or below; the button shows a count
            // only when it is above 0.
            newMessageCount += (diffUtilCallback.newListSize - diffUtilCallback.oldListSize)
            // The items are replaced before dispatch, so binds triggered by the update read the
            // new list.
            adapter.items = newMessages

            // обновляем данные
            diffResult.dispatchUpdatesTo(adapter)

            // The loading panel is hidden after each delivery, so it disappears once the first
            // list arrives.
            view?.findViewById<View>(R.id.loadingPanel)?.visibility =
                View.GONE
        }

        return rootView
    }

    /**
     * Открывает экран настроек подключения
     * @param v - вьюшка на которую нажали
     */
    fun openConnectionSettings(fragment: HomeFragment, v: View) {
        // The controller is looked up through the activity's nav host rather than this fragment,
        // so any HomeFragment instance passed in works the same.
        val navController = Navigation.findNavController(
            fragment.requireActivity(),
            R.id.navHostFragment
        )

        navController.navigate(R.id.nav_connection_settings)
    }

    /**
     * Обработчик изменения состояния серверов от главной активности.
     * @param state - снимок состояния
     */
    override fun onHomeFragmentEvent(state: CallState) {
        // обновляем статусы
        val server1State = state.getServer(0)

        // A null slot from getServer is skipped, so its switch keeps its look and state.
        if (server1State != null) {
            val currentState = server1State.state

            // если необходимо отключаем
            if (currentState == Session.State.NOT_ENABLED) {
                // The listener stays attached here. If the switch was checked, unchecking it calls
                // onCheckedChanged(false), which asks the presenter to stop slot 0.
                server1Switch?.isChecked = false
            }

            // если идёт соединение
            if (currentState == Session.State.CONNECTING) {
                // The connecting tint lets the user tell a pending connection apart from an
                // established one; other states leave the tint unchanged.
                server1Switch?.thumbTintList = ContextCompat.getColorStateList(
                    requireContext(),
                    R.color.server_switch_thumb_connecting
                )
                server1Switch?.trackTintList = ContextCompat.getColorStateList(
                    requireContext(),
                    R.color.server_switch_track_connecting
                )
                // The listener is detached so that forcing the switch on does not call
                // connectServer again for a server that is already connecting.
                server1Switch?.setOnCheckedChangeListener(null)
                server1Switch?.isChecked = true
                server1Switch?.setOnCheckedChangeListener(this)
            }

            // если соединение установлено
            if (currentState == Session.State.CONNECTED) {
                server1Switch?.thumbTintList = ContextCompat.getColorStateList(
                    requireContext(),
                    R.color.server_switch_thumb_connected
                )
                server1Switch?.trackTintList = ContextCompat.getColorStateList(
                    requireContext(),
                    R.color.server_switch_track_connected
                )
                // Same detach as for CONNECTING, so that marking a connected server as on does not
                // trigger a new connect.
                server1Switch?.setOnCheckedChangeListener(null)
                server1Switch?.isChecked = true
                server1Switch?.setOnCheckedChangeListener(this)
            }
        }

        // Slot 1 is handled exactly like slot 0, on the second switch.
        val server2State = state.getServer(1)

        if (server2State != null) {
            val currentState = server2State.state

            // если необходимо отключаем
            if (currentState == Session.State.NOT_ENABLED) {
                server2Switch?.isChecked = false
            }

            // если идёт соединение
            if (currentState == Session.State.CONNECTING) {
                server2Switch?.thumbTintList = ContextCompat.getColorStateList(
                    requireContext(),
                    R.color.server_switch_thumb_connecting
                )
                server2Switch?.trackTintList = ContextCompat.getColorStateList(
                    requireContext(),
                    R.color.server_switch_track_connecting
                )
                server2Switch?.setOnCheckedChangeListener(null)
                server2Switch?.isChecked = true
                server2Switch?.setOnCheckedChangeListener(this)
            }

            // если соединение установлено
            if (currentState == Session.State.CONNECTED) {
                server2Switch?.thumbTintList = ContextCompat.getColorStateList(
                    requireContext(),
                    R.color.server_switch_thumb_connected
                )
                server2Switch?.trackTintList = ContextCompat.getColorStateList(
                    requireContext(),
                    R.color.server_switch_track_connected
                )
                server2Switch?.setOnCheckedChangeListener(null)
                server2Switch?.isChecked = true
                server2Switch?.setOnCheckedChangeListener(this)
            }
        }

        // Slot 2 is handled exactly like slot 0, on the third switch.
        val server3State = state.getServer(2)

        if (server3State != null) {
            val currentState = server3State.state

            // если необходимо отключаем
            if (currentState == Session.State.NOT_ENABLED) {
                server3Switch?.isChecked = false
            }

            // если идёт соединение
            if (currentState == Session.State.CONNECTING) {
                server3Switch?.thumbTintList = ContextCompat.getColorStateList(
                    requireContext(),
                    R.color.server_switch_thumb_connecting
                )
                server3Switch?.trackTintList = ContextCompat.getColorStateList(
                    requireContext(),
                    R.color.server_switch_track_connecting
                )
                server3Switch?.setOnCheckedChangeListener(null)
                server3Switch?.isChecked = true
                server3Switch?.setOnCheckedChangeListener(this)
            }

            // если соединение установлено
            if (currentState == Session.State.CONNECTED) {
                server3Switch?.thumbTintList = ContextCompat.getColorStateList(
                    requireContext(),
                    R.color.server_switch_thumb_connected
                )
                server3Switch?.trackTintList = ContextCompat.getColorStateList(
                    requireContext(),
                    R.color.server_switch_track_connected
                )
                server3Switch?.setOnCheckedChangeListener(null)
                server3Switch?.isChecked = true
                server3Switch?.setOnCheckedChangeListener(this)
            }
        }
    }

    /**
     * The switch is looked up on every access. It is null before the view exists, after it is
     * destroyed, or when its slot's layout was removed in onCreateView.
     */
    val server1Switch: SwitchCompat?
        get() = view?.findViewById(R.id.switchServer1)

    val server2Switch: SwitchCompat?
        get() = view?.findViewById(R.id.switchServer2)

    val server3Switch: SwitchCompat?
        get() = view?.findViewById(R.id.switchServer3)

    /**
     * Обработчик нажатий на пункты контекстного меню сообщения ('удалить', 'добавить в закладки')
     * @param item - нажатый пункт меню
     * @returns всегда false
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        // Throws if the fragment is attached to any other activity.
        val mainActivity = (activity as MainActivity)

        // обработчик нажатия на кнопку удалить
        if (item.order == 0) {
            // Delete asks for confirmation first; the message is removed only from the positive
            // button.
            val builder: AlertDialog.Builder = AlertDialog.Builder(mainActivity)

            // заголовок
            builder.setTitle(R.string.dialog_message_delete_title)
            // сообщение
            builder.setMessage(R.string.dialog_message_delete_message)

            // обработчик положительной кнопки
            fun deleteMessage(dialog: DialogInterface?, which: Int) {
                // Uses the item id captured from the selected menu item, which is the view id set
                // in onCreateContextMenu.
                presenter.onMessageDelete(item.itemId)
            }

            // обработчик отрицательной кнопки
            fun dismiss(dialog: DialogInterface?, which: Int) {
                dialog?.cancel()
            }

            // кнопка ок
            builder.setPositiveButton(getString(R.string.ok), ::deleteMessage)
            // кнопка отмена
            builder.setNegativeButton(getString(R.string.cancel), ::dismiss)

            val dialog: AlertDialog = builder.create()

            dialog.show()
        }

        // обработчик нажатия на 'добавить в закладки'
        if (item.order == 1) {
            // This entry only ever sets the bookmark; removing it goes through the adapter's
            // toggle callback.
            presenter.onMessageBookmarkChange(item.itemId, true)
        }

        // Returning false leaves the selection unconsumed, so normal context-menu handling
        // continues after this method.
        return false
    }

    /**
     * Вызывается при изменении состояния переключателей
     */
    override fun onCheckedChanged(buttonView: CompoundButton, state: Boolean) {
        // Any other compound button is ignored.
        val index = when (buttonView.id) {
            R.id.switchServer1 -> 0
            R.id.switchServer2 -> 1
            R.id.switchServer3 -> 2
            else -> return
        }

        // Unchecking stops the slot's server and checking connects it. Programmatic changes made
        // while the listener is detached do not reach this method.
        if (!state) {
            presenter.stopServer(index)
        } else {
            presenter.connectServer(requireContext(), index)
        }
    }
}
