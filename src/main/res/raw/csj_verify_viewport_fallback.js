// Gives a page that declares no viewport one that fits the device width.
(function () {
  if (document.querySelector('meta[name="viewport"]')) return false;
  var meta = document.createElement('meta');
  meta.name = 'viewport';
  meta.content = 'width=device-width, initial-scale=1';
  (document.head || document.documentElement).appendChild(meta);
  return true;
})();
