// Keeps the game's chat above the keyboard through chat-fit-v4.css.
(function () {
  if (window.__androidChatViewport) return;
  window.__androidChatViewport = true;
  function fit() {
    var root = document.documentElement;
    root.classList.toggle('android-keyboard-open', !!window.__androidKeyboardVisible);
    root.style.setProperty('--android-viewport-height', window.innerHeight + 'px');
  }
  window.__androidAddStyle('chat-fit-v4.css');
  window.addEventListener('androidkeyboardchange', fit);
  window.addEventListener('resize', fit);
  fit();
})();
