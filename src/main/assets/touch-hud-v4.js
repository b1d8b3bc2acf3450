// Keeps the game's touch HUD clear of the insets, and out of the way while the keyboard is up.
(function () {
  if (window.__androidTouchHud) return;
  window.__androidTouchHud = true;
  function place() {
    var insets = window.__androidInsets || {};
    var huds = document.querySelectorAll('.touch-hud');
    for (var i = 0; i < huds.length; i++) {
      var style = huds[i].style;
      style.marginLeft = (insets.left || 0) + 'px';
      style.marginRight = (insets.right || 0) + 'px';
      style.marginBottom = (insets.bottom || 0) + 'px';
      style.visibility = window.__androidKeyboardVisible ? 'hidden' : '';
    }
  }
  window.addEventListener('androidkeyboardchange', place);
  document.addEventListener('DOMContentLoaded', place);
  place();
})();
